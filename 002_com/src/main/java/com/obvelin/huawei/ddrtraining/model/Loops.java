/*
 * Wraps a list of Loop objects with a register name and a register value that stays -1 until set.
 * getRegisterList joins every loop's registers, in order, into a new list.
 */
package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class Loops {
	private List<Loop> loops = new ArrayList<Loop>();
	
	private String register;
	
	private int registerValue = -1;
	
	public List<Loop> getLoops() {
		return loops;
	}

	public String getRegister() {
		return register;
	}

	public void setRegister(String register) {
		this.register = register;
	}

	public int getRegisterValue() {
		return registerValue;
	}

	public void setRegisterValue(int registerValue) {
		this.registerValue = registerValue;
	}

	public List<Register> getRegisterList(){
		List<Register> registerList = new ArrayList<Register>();
		for (Loop loop : loops) {
			registerList.addAll(loop.getRegisterList());
		}
		return registerList;
	}
}
