package com.meldarel.touch.pojo;

import java.io.Serializable;

/**
 * Describes one product as a Serializable bean in which all fields, including price, discount,
 * duration and the start and end times, are Strings. Nothing here parses or checks them. Every
 * field starts as "", so a getter returns an empty string rather than null unless a setter was
 * given null.
 */
public class ProductVO implements Serializable
{
	/**
	 * Changing this value stops earlier serialized ProductVO instances from deserializing into
	 * this class.
	 */
	private static final long serialVersionUID = 1984651L;

	private String sku = "";
	private String name = "";
	private String name_ = "";
	private String detail = "";
	private String detail_ = "";
	private String price = "";
	private String discount = "";
	private String duration = "";
	private String reward_duration = "";
	private String starttime = "";
	private String endtime = "";
	private String onsale = "";
	private String level = "";
	private String currency = "";
	private String payway = "";
	
	/**
	 * Static and takes no instance, so it exposes the constant as a class-level value and is not a
	 * per-object property.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	public String getCurrency() {
		return currency;
	}
	public String getDetail() {
		return detail;
	}
	public String getDetail_() {
		return detail_;
	}
	public String getDiscount() {
		return discount;
	}
	public String getDuration() {
		return duration;
	}
	public String getEndtime() {
		return endtime;
	}
	public String getLevel() {
		return level;
	}
	public String getName() {
		return name;
	}
	public String getName_() {
		return name_;
	}
	public String getOnsale() {
		return onsale;
	}
	public String getPayway() {
		return payway;
	}
	public String getPrice() {
		return price;
	}
	public String getReward_duration() {
		return reward_duration;
	}
	public String getSku() {
		return sku;
	}
	public String getStarttime() {
		return starttime;
	}
	/**
	 * Accepts null without a check, which replaces the "" default and makes getCurrency return
	 * null; the other setters behave the same way.
	 */
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public void setDetail_(String detail_) {
		this.detail_ = detail_;
	}
	public void setDiscount(String discount) {
		this.discount = discount;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setName_(String name_) {
		this.name_ = name_;
	}
	public void setOnsale(String onsale) {
		this.onsale = onsale;
	}
	public void setPayway(String payway) {
		this.payway = payway;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setReward_duration(String reward_duration) {
		this.reward_duration = reward_duration;
	}
	public void setSku(String sku) {
		this.sku = sku;
	}
	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}
	

}
