/*
 * Collects RegisterGroups and flattens them on demand. getRegisterList joins their registers into
 * an array in list order. getResult joins their result rows and skips null or empty lists.
 */
package com.obvelin.huawei.ddrtraining.model;

import java.util.ArrayList;
import java.util.List;

public class Group {
	private List<RegisterGroup> registerGroups = new ArrayList<RegisterGroup>();
	
	public List<RegisterGroup> getRegisterGroups() {
		return registerGroups;
	}
	
	public Register[] getRegisterList() {
		List<Register> registerList = new ArrayList<Register>();
		for (RegisterGroup registerGroup : registerGroups) {
			registerList.addAll(registerGroup.getRegisters());
		}
		return registerList.toArray(new Register[registerList.size()]);
	}
	
	public List<String[]> getResult() {
		List<String[]> result = new ArrayList<String[]>();
		List<String[]> r;
		for (RegisterGroup rg : registerGroups) {
			r = rg.getResult();
			if (r == null || r.isEmpty()) {
				continue;
			}
			result.addAll(r);
		}
		return result;
	}
}
