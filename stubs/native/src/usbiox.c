/* Stand-in for USBIOX.dll, the WCH-style USB-to-I2C adapter (device index 0 only), built as
 * libUSBIOX.so (and shipped as dll/USBIOX.dll). The chip behind it is the shared chip file (chip.c),
 * reached as I2C port CHIP_USB_PORT (0). BOOL returns: 1 = TRUE, 0 = FALSE; OpenDevice -1 = failure. */
#include "chip.h"

typedef unsigned int ULONG; /* Windows ULONG is 32 bits */

long USBIO_OpenDevice(ULONG index)
{
    return index == 0 ? 1 : -1; /* any handle but -1 (INVALID_HANDLE_VALUE) */
}

void USBIO_CloseDevice(ULONG index)
{
    (void)index;
}

/* mode bits 1..0: 0 = 20 kHz, 1 = 100, 2 = 400, 3 = 750 */
int USBIO_SetStream(ULONG index, ULONG mode)
{
    (void)mode;
    return index == 0;
}

/* wBuf = [devAddr, reg, data... (little-endian, 0..4 bytes)]; then, if rLen > 0, reads rLen (1..4)
 * little-endian bytes of that register into rBuf. */
int USBIO_StreamI2C(ULONG index, ULONG wLen, void *wBuf, ULONG rLen, void *rBuf)
{
    const unsigned char *w = wBuf;
    unsigned char *r = rBuf;
    if (index != 0 || wLen < 2 || !w || wLen - 2 > 4 || rLen > 4 || (rLen && !r)) return 0;
    int dev = w[0];
    unsigned reg = w[1];
    if (wLen > 2) {
        unsigned v = 0;
        for (ULONG i = 0; i < wLen - 2; i++) v |= (unsigned)w[2 + i] << (8 * i);
        if (chip_write(CHIP_USB_PORT, dev, reg, 1, v, (int)(wLen - 2)) != 0) return 0;
    }
    if (rLen) {
        long long v = chip_read(CHIP_USB_PORT, dev, reg, 1, (int)rLen);
        if (v < 0) return 0;
        for (ULONG i = 0; i < rLen; i++) r[i] = (unsigned char)(v >> (8 * i));
    }
    return 1;
}
