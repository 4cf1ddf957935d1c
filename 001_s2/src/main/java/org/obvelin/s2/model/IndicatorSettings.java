package org.obvelin.s2.model;

/**
 * An indicator lamp: the C function whose result it shows, its caption and
 * its lamp mode (one of LampMode.getAllType()).
 */
public class IndicatorSettings {
	private String id;
	private String functionName;
	private String caption;
	private String lampMode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getLampMode() {
		return lampMode;
	}

	public void setLampMode(String lampMode) {
		this.lampMode = lampMode;
	}

}
