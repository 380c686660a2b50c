/*
 * Describes one node as a Serializable mutable bean whose identity is the four fields addr, port,
 * area and areanum. Both argument constructors build the comma-joined key from those four fields
 * at once. The no-argument constructor leaves key null, and getKey then builds and caches it on
 * its first call. The equals(NodeVO) overload compares the same four fields, ignoring case. Fields
 * that the constructors do not take, such as netlag, isSelected and timeOutTimes, change only
 * through their setters.
 */
package com.meldarel.touch.pojo;

import java.io.Serializable;

public class NodeVO implements Serializable {
	/**
	 * Changing this value stops earlier serialized NodeVO instances from deserializing into this
	 * class.
	 */
	private static final long serialVersionUID = 1L;
	private String addr = null;
	private String port = null;
	private String encryptType = null;
	private String area = null;
	private String areanum = null;
	private String type = null;
	private String passwd = null;
	private String speedfix = null;
	private String connectionnum = null;
	private String connectnum = null;
	private String value1 = null;
	private String value2 = null;
	private String value3 = null;
	private String value4 = null;
	private String key = null;
	private String validity = null;
	private String flag = null;
	/**
	 * Starts at -1 rather than the int default 0, and no constructor changes it.
	 */
	private int netlag = -1;
	private String nickName = null;
	private boolean isSelected = false;
	private int timeOutTimes = 0;

	public NodeVO() {
	}

	public NodeVO(final String addr, final String port, final String encryptType, final String area, final String type,
			final String areanum, final String passwd) {
		this.addr = addr;
		this.port = port;
		this.passwd = passwd;
		this.area = area;
		this.encryptType = encryptType;
		this.areanum = areanum;
		// Java renders a null part as the text "null", so with a null area the key becomes, for
		// example, "h,80,null,3" instead of failing.
		this.key = addr + "," + port + "," + area + "," + areanum;
		this.type = type;
	}

	/**
	 * The 12th parameter is value4 and the 13th is value3, and each is assigned by name, so
	 * positional callers must pass them in that order.
	 */
	public NodeVO(final String addr, final String port, final String encryptType, final String area, final String type,
			final String areanum, final String passwd, final String speedfix, final String connectnum,
			final String value1, final String value2, final String value4, final String value3) {
		this.addr = addr;
		this.port = port;
		this.passwd = passwd;
		this.area = area;
		this.encryptType = encryptType;
		this.areanum = areanum;
		this.key = addr + "," + port + "," + area + "," + areanum;
		this.type = type;
		this.speedfix = speedfix;
		this.connectnum = connectnum;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
	}

	/**
	 * Overloads Object.equals with a NodeVO parameter, so it is chosen only when the argument's
	 * static type is NodeVO. It throws NullPointerException if node is null or if any of this
	 * node's four compared fields is null. Example: "H","80" equals "h","80" when area and areanum
	 * also match.
	 */
	public boolean equals(final NodeVO node) {
		return this.addr.equalsIgnoreCase(node.addr) && this.port.equalsIgnoreCase(node.port)
				&& this.area.equalsIgnoreCase(node.area) && this.areanum.equalsIgnoreCase(node.areanum);
	}

	public String getAddr() {
		return this.addr;
	}

	public String getArea() {
		return this.area;
	}


	public String getAreanum() {
		return this.areanum;
	}

	public String getConnectnum() {
		return this.connectnum;
	}

	public String getEncryptType() {
		return this.encryptType;
	}

	public String getFlag() {
		return this.flag;
	}

	/**
	 * Builds the key only when it is null or empty and stores it through setKey, so addr "h", port
	 * "80", area "eu" and areanum "3" give "h,80,eu,3". Once the key is non-empty, later setAddr
	 * or setPort calls do not refresh it.
	 */
	public String getKey() {
		if ((this.key == null) || this.key.isEmpty()) {
			this.setKey(this.addr + "," + this.port + "," + this.area + "," + this.areanum);
		}
		return this.key;
	}

	public int getNetlag() {
		return this.netlag;
	}

	public String getNickName() {
		return this.nickName;
	}

	public String getPasswd() {
		return this.passwd;
	}

	public String getPort() {
		return this.port;
	}

	public String getSpeedfix() {
		return this.speedfix;
	}

	public int getTimeOutTimes() {
		return this.timeOutTimes;
	}

	public String getType() {
		return this.type;
	}

	public String getValidity() {
		return this.validity;
	}

	public String getValue1() {
		return this.value1;
	}

	public String getValue2() {
		return this.value2;
	}

	public String getValue3() {
		return this.value3;
	}

	public String getValue4() {
		return this.value4;
	}


	/**
	 * The boolean field is named isSelected, so the accessors are isSelected and setSelected.
	 */
	public boolean isSelected() {
		return this.isSelected;
	}

	public void setAddr(final String addr) {
		this.addr = addr;
	}

	public void setArea(final String area) {
		this.area = area;
	}

	public void setAreanum(final String areanum) {
		this.areanum = areanum;
	}

	public void setConnectnum(final String connectnum) {
		this.connectnum = connectnum;
	}

	public void setEncryptType(final String encryptType) {
		this.encryptType = encryptType;
	}

	public void setFlag(final String flag) {
		this.flag = flag;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public void setNetlag(final int netlag) {
		this.netlag = netlag;
	}

	public void setNickName(final String nickName) {
		this.nickName = nickName;
	}

	public void setPasswd(final String passwd) {
		this.passwd = passwd;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public void setSelected(final boolean isSelected) {
		this.isSelected = isSelected;
	}

	public void setSpeedfix(final String speedfix) {
		this.speedfix = speedfix;
	}

	public void setTimeOutTimes(final int timeOutTimes) {
		this.timeOutTimes = timeOutTimes;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public void setValidity(final String validity) {
		this.validity = validity;
	}

	public void setValue1(final String value1) {
		this.value1 = value1;
	}

	public void setValue2(final String value2) {
		this.value2 = value2;
	}

	public void setValue3(final String value3) {
		this.value3 = value3;
	}

	public void setValue4(final String value4) {
		this.value4 = value4;
	}

	
}
