package org.obvelin.s2.model;

/**
 * A trace: the C function whose results are listed, and its caption.
 */
public class TraceSettings {
	private String id;
	private String functionName;
	private String caption;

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

}
