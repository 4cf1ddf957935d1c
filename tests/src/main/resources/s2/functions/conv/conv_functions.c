/* HiChannel user C function of the in-workbench tests (CSRun app "conv"): needs conv.h from its include folder.
 * Network mode argument vector: <ip> 4000 <i2cPort> <i2cSpeedKHz> <devAddr> [params...] <method> 1 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "conv.h"

extern int InitSock(char *ip, int port);
extern int DeinitSock(void);
extern int Readreg(int port, int dev, int reg, int addrBytes, int regBytes);

/* register 0x34 times CONV_SCALE */
int scaled(int argc, char **argv)
{
	int v;
	if (InitSock(argv[1], atoi(argv[2])) != 0) {
		printf("error=failed: no network,return=-1\n");
		return 1;
	}
	v = Readreg(atoi(argv[3]), atoi(argv[5]), 0x34, 1, 1);
	DeinitSock();
	if (v < 0) {
		printf("error=read failed,return=-1\n");
		return 1;
	}
	printf("error=ok,return=%d\n", v * CONV_SCALE);
	return 0;
}
