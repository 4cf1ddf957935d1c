/* HiChannel user C functions of the in-workbench tests (CSRun app "regs", no include folder).
 * They reach the chip through the Calc library, which the tcc stand-in links the app to, and answer on their
 * last output line "error=<text>,return=<value>". Argument vector in network mode (s2-jobs.md §1):
 * <ip> 4000 <i2cPort> <i2cSpeedKHz> <devAddr> [params...] <method> 1 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

extern int InitSock(char *ip, int port);
extern int DeinitSock(void);
extern int Readreg(int port, int dev, int reg, int addrBytes, int regBytes);
extern int Writereg(int port, int dev, int reg, int addrCnt, int value, int regBytes);

/* value of the 1-byte register reg of the device the program names, or -1 */
static int rd(char **argv, int reg)
{
	int v;
	if (InitSock(argv[1], atoi(argv[2])) != 0) return -1;
	v = Readreg(atoi(argv[3]), atoi(argv[5]), reg, 1, 1);
	DeinitSock();
	return v;
}

static int answer(int v)
{
	if (v < 0) {
		printf("error=read failed,return=-1\n");
		return 1;
	}
	printf("error=ok,return=%d\n", v);
	return 0;
}

/* button: param <reg>, answers the register's value */
int read_reg(int argc, char **argv)
{
	if (argc != 9) {
		printf("error=failed: one parameter (register) expected,return=-1\n");
		return 1;
	}
	return answer(rd(argv, (int)strtol(argv[6], NULL, 0)));
}

/* button: params <reg> <value>, writes the register and answers the value read back */
int write_reg(int argc, char **argv)
{
	long reg, value;
	int rc;
	if (argc != 10) {
		printf("error=failed: two parameters (register, value) expected,return=-1\n");
		return 1;
	}
	reg = strtol(argv[6], NULL, 0);
	value = strtol(argv[7], NULL, 0);
	if (reg < 0 || reg > 0xFF || value < 0 || value > 0xFF) {
		printf("error=write failed: 0x%lx=0x%lx is out of range,return=-1\n", reg, value);
		return 1;
	}
	if (InitSock(argv[1], atoi(argv[2])) != 0) return answer(-1);
	rc = Writereg(atoi(argv[3]), atoi(argv[5]), (int)reg, 1, (int)value, 1);
	DeinitSock();
	return answer(rc == 0 ? rd(argv, (int)reg) : -1);
}

/* indicator lamp: register 0x30 (0 gray, 1 green, 2 red) */
int lamp(int argc, char **argv)
{
	return answer(rd(argv, 0x30));
}

/* trace: register 0x31 */
int level(int argc, char **argv)
{
	return answer(rd(argv, 0x31));
}

/* C/N monitor: register 0x32 in tenths of a dB */
int get_cn(int argc, char **argv)
{
	int v = rd(argv, 0x32);
	if (v < 0) return answer(v);
	printf("error=ok,return=%.1f\n", v / 10.0);
	return 0;
}

/* error-rate monitor: register 0x33 in millionths */
int get_ber(int argc, char **argv)
{
	int v = rd(argv, 0x33);
	if (v < 0) return answer(v);
	printf("error=ok,return=%de-6\n", v);
	return 0;
}

/* I2C communication check: 1 when the chip answers */
int check_i2c(int argc, char **argv)
{
	return answer(rd(argv, 0x20) < 0 ? 0 : 1);
}

/* spectrum view: 8 samples {x,y} of a wave whose amplitude is register 0x35 */
int spectrum(int argc, char **argv)
{
	static const int wave[8] = {0, 7, 10, 7, 0, -7, -10, -7};
	int a = rd(argv, 0x35), i;
	if (a < 0) return answer(a);
	printf("error=ok,return=");
	for (i = 0; i < 8; i++) printf("%s{%d,%d}", i ? "#" : "", i, a * wave[i]);
	printf("\n");
	return 0;
}

/* a function that takes long: answers register 0x31 after 30 s */
int slow(int argc, char **argv)
{
	sleep(30);
	return answer(rd(argv, 0x31));
}
