package com.meldarel.touch.pojo;

/**
 * Carries six String fields with plain accessors, all null until set. There is no constructor and
 * it is not Serializable.
 */
public class NotifyVO
{
	private String content;
	private String content_;
	private String para_name;
	private String para_value;
	private String timeBefore;
	private String type;

	public String getContent() {
		return content;
	}
	/**
	 * The underscore in content_ and the para_ fields carries into the accessor names, so any
	 * mapping that derives property names from accessors sees content_, para_name and para_value.
	 */
	public String getContent_() {
		return content_;
	}
	public String getPara_name() {
		return para_name;
	}
	public String getPara_value() {
		return para_value;
	}
	public String getTimeBefore() {
		return timeBefore;
	}
	public String getType() {
		return type;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setContent_(String content_) {
		this.content_ = content_;
	}
	public void setPara_name(String para_name) {
		this.para_name = para_name;
	}
	public void setPara_value(String para_value) {
		this.para_value = para_value;
	}
	public void setTimeBefore(String timeBefore) {
		this.timeBefore = timeBefore;
	}
	public void setType(String type) {
		this.type = type;
	}
	
}
