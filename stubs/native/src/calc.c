/* Stand-in for Calc.dll, the network I2C adapter (a board server at <ip>:4000), built as libCalc.so
 * (and shipped as dll/Calc.dll). It connects to nothing: InitSock only checks the address, and the
 * registers live in the shared chip file (chip.c). Returns 0 for OK, as s2-jobs.md §3.2 says. */
#include "chip.h"
#include <arpa/inet.h>

static int i2c_open;     /* openi2c .. closei2c */

int InitSock(const char *ip, int port)
{
    struct in_addr a;
    return ip && inet_pton(AF_INET, ip, &a) == 1 && port > 0 && port < 65536 ? 0 : -1;
}

int DeinitSock(void) { return 0; }

int seti2cspeed(int port, int kHz)
{
    return port < 0 || kHz <= 0 ? -1 : 0;
}

int seti2cport(int port)
{
    return port < 0 ? -1 : 0;
}

int openi2c(void) { i2c_open = 1; return 0; }

int closei2c(void)
{
    if (!i2c_open) return -1;
    i2c_open = 0;
    return 0;
}

int setsw(void) { return 0; }

/* register value (a 4-byte value with the top bit set comes back negative, as from the real DLL's int) */
int Readreg(int port, int dev, int reg, int addrBytes, int regBytes)
{
    long long v = chip_read(port, dev, (unsigned)reg, addrBytes, regBytes);
    return v < 0 ? -1 : (int)(unsigned)v;
}

int Writereg(int port, int dev, int reg, int addrCnt, int value, int regBytes)
{
    return chip_write(port, dev, (unsigned)reg, addrCnt, (unsigned)value, regBytes);
}
