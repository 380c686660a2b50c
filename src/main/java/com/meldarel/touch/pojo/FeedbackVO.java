/*
 * A plain holder for one feedback record: eight string fields, each with a getter and a setter and
 * no checks. Any field stays null until it is set, and the fields can be filled in any order.
 */
package com.meldarel.touch.pojo;

/**
 * One feedback record as FeedbackService2 parses it from the server's reply.
 */
public class FeedbackVO {
	private String id;
	private String email;
	private String type;
	private String content;
	/**
	 * Times are kept as text with no parsing, so no format or ordering is imposed here.
	 */
	private String createTime;
	private String handleTime;
	private String state;
	private String extraInfo;

	public String getId() {
		return id;
	}
	public String getEmail() {
		return email;
	}
	public String getType() {
		return type;
	}
	public String getContent() {
		return content;
	}
	public String getCreateTime() {
		return createTime;
	}
	public String getHandleTime() {
		return handleTime;
	}
	public String getState() {
		return state;
	}
	public String getExtraInfo() {
		return extraInfo;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public void setHandleTime(String handleTime) {
		this.handleTime = handleTime;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
