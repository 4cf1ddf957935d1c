/*
 * A plain mutable holder for advanced options: a timer period, an I2C speed and three flags, plus
 * one FunctionSetting. Callers change that FunctionSetting in place rather than replace it.
 */
package org.obvelin.s2.model;

public class AdvanceSettings{
	/**
	 * Created with the object and never null, since no setter exists; the same instance lives as
	 * long as this object does.
	 */
	private FunctionSetting spectrumFunction=new FunctionSetting();
	
	
	private int timerPeriod;
	private int i2cSpeed;
	private boolean autoUpdate;
	private boolean bitRegister;
	private boolean wordRegister;
	
	

	public FunctionSetting getSpectrumFunction() {
		return spectrumFunction;
	}

	
	public int getTimerPeriod() {
		return timerPeriod;
	}

	public void setTimerPeriod(int timerPeriod) {
		this.timerPeriod = timerPeriod;
	}

	public int getI2cSpeed() {
		return i2cSpeed;
	}

	public void setI2cSpeed(int i2cSpeed) {
		this.i2cSpeed = i2cSpeed;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public boolean isBitRegister() {
		return bitRegister;
	}

	public void setBitRegister(boolean bitRegister) {
		this.bitRegister = bitRegister;
	}

	public boolean isWordRegister() {
		return wordRegister;
	}

	public void setWordRegister(boolean wordRegister) {
		this.wordRegister = wordRegister;
	}

}
