package org.obvelin.s2.model;

/**
 * A user button: the C function it runs, its caption, the number and default
 * values of its parameters, the reminder shown when asking for them, and
 * whether the function's return value is shown.
 */
public class ButtonSetting {
	private String id;
	private String functionName;
	private String caption = "";
	private int paramNum;
	private String params = "";
	private String remind = "";
	private boolean showReturnValue;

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

	public int getParamNum() {
		return paramNum;
	}

	public void setParamNum(int paramNum) {
		this.paramNum = paramNum;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getRemind() {
		return remind;
	}

	public void setRemind(String remind) {
		this.remind = remind;
	}

	public boolean isShowReturnValue() {
		return showReturnValue;
	}

	public void setShowReturnValue(boolean showReturnValue) {
		this.showReturnValue = showReturnValue;
	}

}
