/*
 * Mutable holder for one training run's settings: the input, result and register file paths, the
 * Training model, and three flags. saveResult and displayResult start false, and tryToBoot is
 * false by Java default. It only stores values and does no checking or path resolution.
 */
package com.obvelin.huawei.ddrtraining.model;

public class DDRBusinessModel {
	private String filepath ;
	private String resultFilePath ;
	private String regFilePath ;
	/**
	 * The same reference is stored and returned, so changes through either side are shared.
	 */
	private Training training ;
	private boolean saveResult = false;
	private boolean tryToBoot;
	private boolean displayResult = false;
	
	public boolean isDisplayResult() {
		return displayResult;
	}
	public void setDisplayResult(boolean displayResult) {
		this.displayResult = displayResult;
	}
	public boolean isTryToBoot() {
		return tryToBoot;
	}
	public void setTryToBoot(boolean tryToBoot) {
		this.tryToBoot = tryToBoot;
	}
	public boolean isSaveResult() {
		return saveResult;
	}
	public void setSaveResult(boolean saveResult) {
		this.saveResult = saveResult;
	}
	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	public String getResultFilePath() {
		return resultFilePath;
	}
	public void setResultFilePath(String resultFilePath) {
		this.resultFilePath = resultFilePath;
	}
	public String getRegFilePath() {
		return regFilePath;
	}
	public void setRegFilePath(String regFilePath) {
		this.regFilePath = regFilePath;
	}
	public Training getTraining() {
		return training;
	}
	public void setTraining(Training training) {
		this.training = training;
	}
}
