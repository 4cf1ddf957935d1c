/* Stand-in chip memory (see chip.h). The registers live in a text file, one "port dev reg value"
 * line each (hex), so separate processes share them; every access holds flock() on the file. */
#include "chip.h"
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <unistd.h>

struct reg { int port; unsigned dev, reg, value; };

static const char *chip_path(char *buf, size_t n)
{
    const char *p = getenv(CHIP_FILE_ENV);
    if (p && *p) return p;
    snprintf(buf, n, "/tmp/hitool-chip-%u.txt", (unsigned)getuid());
    return buf;
}

static unsigned mask(int bytes) { return bytes >= 4 ? 0xFFFFFFFFu : (1u << (8 * bytes)) - 1; }

/* Opens and locks the chip file and loads its registers; returns the FILE or NULL. */
static FILE *chip_open(struct reg **regs, int *count)
{
    char buf[64];
    int fd = open(chip_path(buf, sizeof buf), O_RDWR | O_CREAT, 0644);
    if (fd < 0) return NULL;
    FILE *f = fdopen(fd, "r+");
    if (!f) { close(fd); return NULL; }
    if (flock(fd, LOCK_EX) != 0) { fclose(f); return NULL; }
    struct reg r, *all = NULL;
    int n = 0, cap = 0;
    char line[128];
    while (fgets(line, sizeof line, f)) {
        if (sscanf(line, "%d %x %x %x", &r.port, &r.dev, &r.reg, &r.value) != 4) continue;
        if (n == cap) {
            struct reg *m = realloc(all, (cap = cap ? 2 * cap : 64) * sizeof *all);
            if (!m) { free(all); fclose(f); return NULL; }
            all = m;
        }
        all[n++] = r;
    }
    *regs = all;
    *count = n;
    return f;
}

static int find(struct reg *regs, int n, int port, int dev, unsigned reg)
{
    for (int i = 0; i < n; i++)
        if (regs[i].port == port && regs[i].dev == (unsigned)dev && regs[i].reg == reg) return i;
    return -1;
}

static int bad(int port, int dev, int addrBytes, int regBytes)
{
    return port < 0 || dev < 0 || dev > 0xFF || addrBytes < 1 || addrBytes > 4 || regBytes < 1 || regBytes > 4;
}

long long chip_read(int port, int dev, unsigned reg, int addrBytes, int regBytes)
{
    struct reg *regs;
    int n;
    if (bad(port, dev, addrBytes, regBytes)) return -1;
    reg &= mask(addrBytes);
    FILE *f = chip_open(&regs, &n);
    if (!f) return -1;
    int i = find(regs, n, port, dev, reg);
    long long v = i < 0 ? 0 : (long long)(regs[i].value & mask(regBytes));
    free(regs);
    fclose(f); /* also drops the lock */
    return v;
}

int chip_write(int port, int dev, unsigned reg, int addrBytes, unsigned value, int regBytes)
{
    struct reg *regs;
    int n, rc = 0;
    if (bad(port, dev, addrBytes, regBytes)) return -1;
    reg &= mask(addrBytes);
    value &= mask(regBytes);
    FILE *f = chip_open(&regs, &n);
    if (!f) return -1;
    int i = find(regs, n, port, dev, reg);
    if (i >= 0) { /* rewrite the whole (small) file */
        regs[i].value = value;
        rewind(f);
        if (ftruncate(fileno(f), 0) != 0) rc = -1;
        for (int j = 0; j < n && rc == 0; j++)
            if (fprintf(f, "%d 0x%02x 0x%x 0x%x\n", regs[j].port, regs[j].dev, regs[j].reg, regs[j].value) < 0) rc = -1;
    } else { /* new register: append */
        fseek(f, 0, SEEK_END);
        if (fprintf(f, "%d 0x%02x 0x%x 0x%x\n", port, dev, reg, value) < 0) rc = -1;
    }
    if (fflush(f) != 0) rc = -1;
    free(regs);
    fclose(f);
    return rc;
}
