package com.meldarel.touch.pojo;

/**
 * One name and value pair of the server config's lists.
 */
public class BaseInfoVO {
	private String name;
	private String value;

	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
