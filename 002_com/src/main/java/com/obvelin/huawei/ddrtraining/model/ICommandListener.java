/*
 * Callback pair that enables and disables the command view.
 */
package com.obvelin.huawei.ddrtraining.model;

public interface ICommandListener {
	void enableCommandView() ;
	void disableCommandView() ;
}
