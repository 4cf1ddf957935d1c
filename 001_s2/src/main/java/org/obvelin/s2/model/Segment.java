/*
 * Describes a named segment with a base-address string and two register lists, one for bit
 * registers and one for word registers.
 */
package org.obvelin.s2.model;

import java.util.ArrayList;
import java.util.List;

public class Segment{
	private String name;
	
	public Segment(String baseAddress, String name) {
		super();
		this.baseAddress = baseAddress;
		this.name = name;
	}
	private  String baseAddress=null;
	/**
	 * Both lists are created here and have no setters, so callers fill them through the getters.
	 */
	private List<BitRegister> bitRegisters=new ArrayList<>();
	private List<WordRegister> wordRegisters=new ArrayList<>();
	
	public List<BitRegister> getBitRegisters() {
		return bitRegisters;
	}

	public String getBaseAddress() {
		return baseAddress;
	}
	public void setBaseAddress(String baseAddress) {
		this.baseAddress = baseAddress;
	}
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public List<WordRegister> getWordRegisters() {
		return wordRegisters;
	}

}
