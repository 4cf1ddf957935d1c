/*
 * Holds one loop's description, its Groups, register names and a main register name.
 * getRegisterList flattens every group's register groups into a new list of registers. getResult
 * gathers each group's rows into a two-dimensional array and skips groups with none. getGroups and
 * getRegisterNames return the live lists, so callers fill them directly.
 */
package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class Loop {
	private String description;
	private List<Group> groups = new ArrayList<Group>();
	private List<String> registerNames = new ArrayList<String>();
	private String mainRegister;
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @return the groups
	 */
	public List<Group> getGroups() {
		return groups;
	}
	
	public List<Register> getRegisterList() {
		List<Register> registerList = new ArrayList<Register>();
		for (Group group : groups) {
			List<RegisterGroup> registerGroups = group.getRegisterGroups();
			for (RegisterGroup registerGroup : registerGroups) {
				registerList.addAll(registerGroup.getRegisters());
			}
		}
		
		return registerList;
	}
	
	public List<String> getRegisterNames() {
		return registerNames;
	}

	public String getMainRegister() {
		return mainRegister;
	}

	public void setMainRegister(String mainRegister) {
		this.mainRegister = mainRegister;
	}
	
	public String[][] getResult() {
		List<String[]> result = new ArrayList<String[]>();
		List<String[]> r;
		for (Group group : groups) {
			r = group.getResult();
			if (r == null || r.isEmpty()) {
				continue;
			}
			result.addAll(r);
		}
		// Rows keep their own lengths, so the array can be jagged.
		return result.toArray(new String[result.size()][]);
	}
}
