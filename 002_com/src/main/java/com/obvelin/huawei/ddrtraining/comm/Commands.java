/*
 * Holds the fixed command strings for DDR training and DDR pressure.
 */
package com.obvelin.huawei.ddrtraining.comm;

/**
 * commands of hisi
 */
public class Commands
{
	public static final String DDR_TRAINING = "ddr training";

	public static final String DDR_PRESSURE = "ddr pressure";
}
