/*
 * Holds an ordered list of registers and the group's settings. sequence starts true, initValue
 * false, and max, min and default values -1. getRegisters and getResult return the live lists, so
 * callers add registers and string rows directly; Group and Loop read the rows back.
 */
package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class RegisterGroup {
	private List<Register> registers = new ArrayList<Register>();
	private boolean sequence = true;
	private int maxvalue = -1;
	private int defaultvalue = -1;
	private boolean initValue = false;
	private List<String[]> result = new ArrayList<String[]>();
	private int minvalue = -1;
	public List<String[]> getResult() {
		return result;
	}
	public List<Register> getRegisters() {
		return registers;
	}
	public boolean isSequence() {
		return sequence;
	}
	public void setSequence(boolean sequence) {
		this.sequence = sequence;
	}
	public int getMaxvalue() {
		return maxvalue;
	}
	public void setMaxvalue(int maxvalue) {
		this.maxvalue = maxvalue;
	}
	public int getDefaultvalue() {
		return defaultvalue;
	}
	public void setDefaultvalue(int defaultvalue) {
		this.defaultvalue = defaultvalue;
	}
	public void setInitValue(boolean initvalue) {
		this.initValue = initvalue;
	}
	public boolean isInitValue() {
		return initValue;
	}
	public int getMinvalue() {
		return minvalue;
	}
	public void setMinvalue(int minvalue) {
		this.minvalue = minvalue;
	}
}
