/*
 * A plain holder for chip-wide options: chip name, version, byte and bit widths and two string
 * arrays, plus three maps reached through getters. The arrays are stored and returned exactly as
 * passed in, without copying.
 */
package org.obvelin.s2.model;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class GlobalSettings{
	private String chip;
	private String version;
	private int addressBytes;
	private int offsetBits;
	private int registerBytes;
	private String[] cscripts;
	private String[] csIncludes;
	
	public String getChip() {
		return chip;
	}
	public void setChip(String chip) {
		this.chip = chip;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public int getAddressBytes() {
		return addressBytes;
	}
	public void setAddressBytes(int addressBytes) {
		this.addressBytes = addressBytes;
	}
	public int getRegisterBytes() {
		return registerBytes;
	}
	public void setRegisterBytes(int registerBytes) {
		this.registerBytes = registerBytes;
	}
	public String[] getCscripts() {
		return cscripts;
	}
	public void setCscripts(String[] cscripts) {
		this.cscripts = cscripts;
	}
	public int getOffsetBits() {
		return offsetBits;
	}
	public void setOffsetBits(int offsetBits) {
		this.offsetBits = offsetBits;
	}
	public String[] getCsIncludes() {
		return csIncludes;
	}
	public void setCsIncludes(String[] csIncludes) {
		this.csIncludes = csIncludes;
	}
	
	/**
	 * Returns the live map, so callers fill or change it in place.
	 */
	public HashMap<String, String> getAPPMappings() {
		return appMappings;
	}
	public HashMap<String, String[]> getAPPCFileMapping() {
		return appCFileMappings;
	}
	/**
	 * LinkedHashMap keeps insertion order for appMappings, while the other two maps are plain
	 * HashMaps with no defined order. Both of these fields are public, so code can also reach them
	 * directly without the getters.
	 */
	public HashMap<String, String> appMappings=new LinkedHashMap<>();
	public HashMap<String, String[]> appCFileMappings=new HashMap<>();
	
	public HashMap<String, String[]> getIncludesMappings() {
		return includesMappings;
	}
	private HashMap<String, String[]> includesMappings=new HashMap<>();
}
