package org.obvelin.s2.model;

/**
 * The C function bound to the spectrum view, with the caption and parameter
 * read from the configuration file.
 */
public class FunctionSetting {
	private String name;
	private String caption;
	private String param;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setParam(String param) {
		this.param = param;
	}

}
