/*
 * Describes a register field by name, address and bit range, and tracks a full value alongside the
 * field value DataHelper derives from it. setFullValue stores the full value and derives the field
 * through DataHelper.getCurrentValue. It records that as both initial and current value, then sets
 * currentFullValue back to the full value. setCurrentValue stores a new field value and rebuilds
 * currentFullValue through DataHelper.createCurrentFullValue, keeping the two in step. All value
 * fields start at -1.
 */
package com.obvelin.huawei.ddrtraining.model;

import com.obvelin.huawei.ddrtraining.comm.DataHelper;

public class Register {
	private String name;
	private String address;
	private int bitStart;
	private int bitEnd;
	private int currentFullValue = -1;
	private int currentValue  = -1;
	private int initialValue  = -1;
	private int fullValue = -1;
	private int bestValue = -1;
	public Register() {
	}
	public Register(String name, String address, int bitStart, int bitEnd) {
		super();
		this.name = name;
		this.address = address;
		this.bitStart = bitStart;
		this.bitEnd = bitEnd;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getBitStart() {
		return bitStart;
	}
	public void setBitStart(int bitStart) {
		this.bitStart = bitStart;
	}
	public int getBitEnd() {
		return bitEnd;
	}
	public void setBitEnd(int bitEnd) {
		this.bitEnd = bitEnd;
	}
	
	public int getCurrentValue() {
		return currentValue;
	}
	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;
		// DataHelper reads this register's bits and fields, so set the bit range before any value.
		setCurrentFullValue(DataHelper.createCurrentFullValue(this, currentValue));
	}

	public int getInitialValue() {
		return initialValue;
	}

	private void setInitialValue(int initialValue) {
		this.initialValue = initialValue;
		setCurrentValue(initialValue);
	}

	public int getFullValue() {
		return fullValue;
	}

	public void setFullValue(int totalValue) {
		fullValue = totalValue;
		setInitialValue(DataHelper.getCurrentValue(this));
		// Overwrites the currentFullValue that setInitialValue had just rebuilt, leaving it equal
		// to the full value passed in.
		setCurrentFullValue(totalValue);
	}

	/**
	 * @return the currentFullValue
	 */
	public int getCurrentFullValue() {
		return currentFullValue;
	}

	/**
	 * @param currentFullValue the currentFullValue to set
	 */
	private void setCurrentFullValue(int currentFullValue) {
		this.currentFullValue = currentFullValue;
	}

	public int getBestValue() {
		return bestValue;
	}

	public void setBestValue(int bestValue) {
		this.bestValue = bestValue;
	}
	
	/**
	 * Prints the initial value derived for each full value from 0 to 99, with bitStart and bitEnd
	 * both 1.
	 */
	public static void main(String[] args) {
		Register r = new Register();
		r.setBitEnd(1);
		r.setBitStart(1);
		r.setFullValue(9);
		for (int i = 0; i < 100; i++) {
			r.setFullValue(i);
			System.out.println(r.getInitialValue());
		}
	}
}
