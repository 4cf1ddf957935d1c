/* Stand-in for the chip behind the Calc.dll (network I2C) and USBIOX.dll (USB I2C) adapters:
 * one simulated register memory shared by every process (the JVM and the user apps it starts).
 * Registers are keyed by (I2C port, device address, register address) and hold 1..4 byte values. */
#ifndef HITOOL_CHIP_H
#define HITOOL_CHIP_H

#define CHIP_FILE_ENV "HITOOL_CHIP_FILE" /* default: /tmp/hitool-chip-<uid>.txt */
#define CHIP_USB_PORT 0                  /* the USB adapter reaches the chip as I2C port 0 */

/* value of register reg (masked to addrBytes bytes) at (port, dev), masked to regBytes bytes;
 * never-written registers read 0. Returns -1 on bad arguments or file errors. */
__attribute__((visibility("hidden"))) long long chip_read(int port, int dev, unsigned reg, int addrBytes, int regBytes);
/* stores value masked to regBytes bytes. Returns 0, or -1 on bad arguments or file errors. */
__attribute__((visibility("hidden"))) int chip_write(int port, int dev, unsigned reg, int addrBytes, unsigned value, int regBytes);

#endif
