/*
 * Holds the key string used as the default console name and training folder name.
 */
package com.obvelin.huawei.ddrtraining.comm;

public interface TFTP {
	String KEY = "HiTraining";
}
