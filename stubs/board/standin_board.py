#!/usr/bin/env python3
"""Stand-in for the HiSilicon board HiTraining trains: its serial console (ddr.md §3) on a pseudo-terminal.
Shell '# ' (tty echo, CRLF): watchdog command, hiclose/regtool, himd.l, himm, ifconfig/route, reboot, and busybox
'tftp -r FILE HOST -g', fetched from 127.0.0.1:--tftp-port whatever HOST is. A write putting bits 3..0 of 0x20110100
outside 4..13 fails the DDR: the board reboots to its power-on values. A key during 'Hit any key to stop autoboot'
gives U-Boot 'hisilicon # ': ddr training (sweeps the field, saves the best value, resets), ddr pressure, boot, reset.
Start: python3 stubs/board/standin_board.py [--link /tmp/hitool-board] [--tftp-port 69] [-t BOOT_S] [--bootdelay S]
  [--no-watchdog]; set HiTool's serial port to the path it prints or the link. Enter on its stdin or
  kill -USR1 PID power-cycles it (for the U-Boot view).
"""
import argparse, fcntl, os, pty, queue, select, signal, socket, struct, sys, threading, time, tty

POWER_ON = {0x20110100: 0x00000A06, 0x20110200: 0x00000305, 0x20110300: 0}   # = reg_info.bin of the example
GOOD = [(0x20110100, 0, 3, 4, 13)]   # (address, low bit, high bit, min ok, max ok) of the fields the DDR needs
RESET = "reset"


class Reset(Exception): pass


def tftp_get(name, port):
    """RFC 1350 read (octet) from 127.0.0.1:port"""
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM); s.settimeout(1.5)
    pkt, dest, data, blk = b"\0\1" + name.encode() + b"\0octet\0", ("127.0.0.1", port), b"", 1
    try:
        while True:
            for _ in range(4):   # resend on a timeout
                s.sendto(pkt, dest)
                try: r, peer = s.recvfrom(516); break
                except socket.timeout: pass
            else: raise IOError("timeout")
            op, n = struct.unpack("!HH", r[:4])
            if op == 5: raise IOError("server error: (%d) %s" % (n, r[4:].rstrip(b"\0").decode("latin-1")))
            if op == 3 and n == blk & 0xFFFF:
                data += r[4:]; dest = peer; pkt = struct.pack("!HH", 4, n); blk += 1
                if len(r) < 516: s.sendto(pkt, dest); return data
    finally:
        s.close()


class Board:
    def __init__(s, fd, a):
        s.fd, s.a, s.q, s.crash = fd, a, queue.SimpleQueue(), False
        s.power_on = dict(POWER_ON); s.regs = dict(POWER_ON)
        s.files = {} if a.no_watchdog else {"watchdog.bin": b"\x7fELF"}

    def out(s, text):
        b, end = text.encode("latin-1"), time.time() + 1
        while b and time.time() < end:   # when nobody reads, a UART loses it too
            try: b = b[os.write(s.fd, b):]
            except BlockingIOError: time.sleep(0.01)

    def getc(s, timeout=None):
        try: c = s.q.get(timeout=timeout)
        except queue.Empty: return None
        if c == RESET: raise Reset()
        return c

    def readline(s, intr):   # with tty echo
        buf = ""
        while True:
            c = s.getc()
            if c == "\x03": s.out(intr); return ""
            if c in "\r\n": s.out("\r\n"); return buf
            if c >= " ": buf += c; s.out(c)

    def field(s, addr, lo, hi):
        return (s.regs.get(addr, 0) >> lo) & ((2 << (hi - lo)) - 1)

    def ddr_ok(s):
        return all(vmin <= s.field(a, lo, hi) <= vmax for a, lo, hi, vmin, vmax in GOOD)

    def run(s):
        s.out("\r\nWelcome to HiLinux.\r\n"); step = s.shell
        while True:
            try: step()
            except Reset: step = s.boot

    def boot(s):
        time.sleep(0.1); s.regs = dict(s.power_on)
        while not s.q.empty(): s.q.get()   # power-on clears the UART
        s.out("\r\n\r\nU-Boot 2010.06 (stand-in)\r\n\r\nDRAM:  256 MiB\r\nHit any key to stop autoboot:  1")
        key = s.getc(s.a.bootdelay)   # abortboot takes one key, the prompt gets the rest
        s.out("\b\b\b 0 \r\n"); s.uboot() if key else s.kernel()

    def kernel(s):
        s.out("## Booting kernel from Legacy Image ...\r\n\r\nStarting kernel ...\r\n\r\n")
        time.sleep(s.a.boot_time); s.regs = dict(s.power_on)
        s.out("Linux version 3.4.35 (stand-in)\r\nWelcome to HiLinux.\r\n")
        s.shell()

    def shell(s):
        while True:
            s.out("# ")
            if s.crash:   # the DDR failed with the last write
                s.crash = False; raise Reset()
            w = s.readline("^C\r\n").split()
            try:
                if w: s.command(w)
            except ValueError: s.out("%s: invalid argument\r\n" % w[0])

    def command(s, w):
        c, wd = w[0], [x for x in w if x.endswith("watchdog.bin")]
        if wd and c != "tftp":
            if os.path.basename(wd[0]) in s.files: s.out("Watchdog enabled, feeding dog^-^\r\n")
            else: s.out("-sh: can't open '%s': No such file or directory\r\n" % wd[0])
        elif c in ("hiclose", "regtool", "insmod"):
            pass   # regtool goes to the background; its echo is all HiTool waits for
        elif c == "himd.l" and len(w) > 1:
            base, n = int(w[1], 16), int(w[2], 16) if len(w) > 2 else 0x100
            s.out("  ====dump memory 0x%08X====\r\n" % base)
            for i in range(0, n, 16):
                s.out("%04x: %s\r\n" % (i, " ".join("%08x" % s.regs.get(base + i + k, 0) for k in (0, 4, 8, 12))))
            s.out("  [END]\r\n")
        elif c == "himm" and len(w) > 2:
            addr, val = int(w[1], 16), int(w[2], 16) & 0xFFFFFFFF
            s.out(" 0x%08X: 0x%08X --> 0x%08X\r\n [END]\r\n" % (addr, s.regs.get(addr, 0), val))
            s.regs[addr] = val; s.crash = not s.ddr_ok()
            if s.crash: log("DDR fails: reboot")
        elif c in ("ifconfig", "route"):
            log(" ".join(w))   # silent when it works
        elif c == "tftp":
            if "-g" not in w or "-r" not in w[:-1]: s.out("Usage: tftp [OPTIONS] HOST [PORT]\r\n"); return
            name = w[w.index("-r") + 1]
            try: data = tftp_get(name, s.a.tftp_port)
            except OSError as e: s.out("tftp: %s\r\n" % e); return
            local = os.path.basename(w[w.index("-l") + 1] if "-l" in w[:-1] else name)
            s.files[local] = data   # busybox tftp says nothing when it works
            log("tftp: got %s, %d bytes" % (name, len(data)))
        elif c == "reboot":
            s.out("Restarting system.\r\n"); raise Reset()
        else:
            s.out("-sh: %s: not found\r\n" % c)

    def uboot(s):
        while True:
            s.out("hisilicon # "); w = s.readline("<INTERRUPT>\r\n").split()
            if w[:2] == ["ddr", "training"]: s.training()
            elif w[:2] == ["ddr", "pressure"]:
                n = int(w[2]) if w[2:] and w[2].isdigit() else 3
                s.out("DDR pressure test: %d loops\r\n" % n)
                for i in range(n):
                    time.sleep(0.2); s.out("  loop %d: %s\r\n" % (i + 1, "pass" if s.ddr_ok() else "fail"))
            elif w[:1] == ["boot"]: s.kernel()
            elif w[:1] == ["reset"]: s.out("resetting ...\r\n"); raise Reset()
            elif w: s.out("Unknown command '%s' - try 'help'\r\n" % w[0])

    def training(s):   # probes every value of each field, keeps the middle of the passing ones
        s.out("DDR Training: start\r\n"); res = "pass"
        for addr, lo, hi, _, _ in GOOD:
            was, mask, ok = s.field(addr, lo, hi), ((2 << (hi - lo)) - 1) << lo, []
            for v in range(2 << (hi - lo)):
                s.regs[addr] = (s.regs[addr] & ~mask) | (v << lo); time.sleep(0.02)
                if s.ddr_ok(): ok.append(v)
            best = (ok[0] + ok[-1]) // 2 if ok else was
            res = res if ok else "fail"
            s.regs[addr] = s.power_on[addr] = (s.regs[addr] & ~mask) | (best << lo)
            rng = "%d..%d" % (ok[0], ok[-1]) if ok else "none"
            s.out("  0x%08X [%d:%d]: pass %s, was %d, set %d\r\n" % (addr, hi, lo, rng, was, best))
        s.out("DDR Training: %s\r\nsave flag: 0x1\r\nresetting ...\r\n" % res)
        raise Reset()


def log(msg): print("[board] " + msg, flush=True)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--link", default="/tmp/hitool-board", help="'' for none")
    p.add_argument("--tftp-port", type=int, default=69)
    p.add_argument("-t", "--boot-time", type=float, default=2.0, help="s to boot the kernel")
    p.add_argument("--bootdelay", type=float, default=0.5, help="s U-Boot waits for a key")
    p.add_argument("--no-watchdog", action="store_true", help="watchdog.bin needs a tftp first")
    a = p.parse_args()
    master, slave = pty.openpty()
    tty.setraw(slave)   # kept open: no EIO on the master while HiTool has the port closed
    fcntl.fcntl(master, fcntl.F_SETFL, fcntl.fcntl(master, fcntl.F_GETFL) | os.O_NONBLOCK)
    path, b = os.ttyname(slave), Board(master, a)
    if a.link:
        if os.path.islink(a.link): os.unlink(a.link)
        os.symlink(path, a.link)

    def reader():
        while True:
            select.select([master], [], [])
            try: data = os.read(master, 4096)
            except OSError: time.sleep(0.05); continue
            for ch in data.decode("latin-1"): b.q.put(ch)

    def stdin():
        for _ in sys.stdin: log("power cycle"); b.q.put(RESET)
    threading.Thread(target=reader, daemon=True).start()
    if os.isatty(0) and os.tcgetpgrp(0) == os.getpgrp():   # not in the background
        threading.Thread(target=stdin, daemon=True).start()
    signal.signal(signal.SIGUSR1, lambda *_: b.q.put(RESET))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(path + (" (link %s)" % a.link if a.link else ""), flush=True)
    try: b.run()
    except KeyboardInterrupt: pass
    finally:
        if a.link and os.path.islink(a.link) and os.readlink(a.link) == path: os.unlink(a.link)


if __name__ == "__main__":
    main()
