/*
 * Root of the training model: command strings, a list of Loops, and a byte-training flag that
 * starts true. Both lists are returned live for callers to fill.
 */
package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class Training {
	private boolean isByteTraining= true;
	private List<String> commands = new ArrayList<String>();
	private List<Loops> loopsList = new ArrayList<Loops>();
	
	/**
	 * @return the commands
	 */
	public List<String> getCommands() {
		return commands;
	}
	
	/**
	 * @return the loopsList
	 */
	public List<Loops> getLoopsList() {
		return loopsList;
	}
	public boolean isByteTraining() {
		return isByteTraining;
	}
	public void setByteTraining(boolean isByteTraining) {
		this.isByteTraining = isByteTraining;
	}
	
	
}
