/*
 * Holds one whole configuration payload as a mutable bean: five lists of BaseInfoVO, one of
 * NotifyVO, one of NodeVO and two of ProductVO, plus the scalars and a VersionApp. There is no
 * explicit constructor, so every list and the VersionApp start null, the ints start at 0 and the
 * long at 0 until a setter runs. The getters and setters pass references straight through with no
 * copying, so a list read from here and then changed also changes this object. Unlike NodeVO and
 * ProductVO, the class does not implement Serializable.
 */
package com.meldarel.touch.pojo;

import java.util.List;

public class BaseConfigVO
{
	/**
	 * The five BaseInfoVO lists share one element type, so only the field used tells their entries
	 * apart.
	 */
	private List<BaseInfoVO> baseConfigAppConfig;
	private List<BaseInfoVO> baseConfigSecretCode;
	private List<BaseInfoVO> baseConfigServer;
	private List<BaseInfoVO> baseConfigServerMark;
	private List<BaseInfoVO> baseConfigSpeedLimited;
	private List<NotifyVO> dlgNotifyDataList;
	private List<NodeVO>nodeInfo;
	/**
	 * Held as a long, whereas VersionApp keeps its versionCode as a String, so comparing the two
	 * needs a conversion.
	 */
	private long payVersionCode;
	private List<ProductVO> productListA;
	private List<ProductVO> productListG;
	/**
	 * Both reward values default to 0, so a reward that was never set reads the same as an
	 * explicit zero.
	 */
	private int rewardInvitee;
	private int rewardInviter;
	private VersionApp versionApp;

	/**
	 * Returns the stored list itself, not a copy, or null if its setter never ran.
	 */
	public List<BaseInfoVO> getBaseConfigAppConfig() {
		return baseConfigAppConfig;
	}
	public List<BaseInfoVO> getBaseConfigSecretCode() {
		return baseConfigSecretCode;
	}
	public List<BaseInfoVO> getBaseConfigServer() {
		return baseConfigServer;
	}
	public List<BaseInfoVO> getBaseConfigServerMark() {
		return baseConfigServerMark;
	}
	public List<BaseInfoVO> getBaseConfigSpeedLimited() {
		return baseConfigSpeedLimited;
	}
	public List<NotifyVO> getDlgNotifyDataList() {
		return dlgNotifyDataList;
	}
	public List<NodeVO> getNodeInfo() {
		return nodeInfo;
	}
	public long getPayVersionCode() {
		return payVersionCode;
	}
	public List<ProductVO> getProductListA() {
		return productListA;
	}
	public List<ProductVO> getProductListG() {
		return productListG;
	}
	public int getRewardInvitee() {
		return rewardInvitee;
	}
	public int getRewardInviter() {
		return rewardInviter;
	}
	public VersionApp getVersionApp() {
		return versionApp;
	}
	/**
	 * Stores the given reference as is, with no null check or copy; the same holds for every
	 * setter below.
	 */
	public void setBaseConfigAppConfig(List<BaseInfoVO> baseConfigAppConfig) {
		this.baseConfigAppConfig = baseConfigAppConfig;
	}
	public void setBaseConfigSecretCode(List<BaseInfoVO> baseConfigSecretCode) {
		this.baseConfigSecretCode = baseConfigSecretCode;
	}
	public void setBaseConfigServer(List<BaseInfoVO> baseConfigServer) {
		this.baseConfigServer = baseConfigServer;
	}
	public void setBaseConfigServerMark(List<BaseInfoVO> baseConfigServerMark) {
		this.baseConfigServerMark = baseConfigServerMark;
	}
	public void setBaseConfigSpeedLimited(List<BaseInfoVO> baseConfigSpeedLimited) {
		this.baseConfigSpeedLimited = baseConfigSpeedLimited;
	}
	public void setDlgNotifyDataList(List<NotifyVO> dlgNotifyDataList) {
		this.dlgNotifyDataList = dlgNotifyDataList;
	}
	public void setNodeInfo(List<NodeVO> nodeInfo) {
		this.nodeInfo = nodeInfo;
	}
	public void setPayVersionCode(long payVersionCode) {
		this.payVersionCode = payVersionCode;
	}
	public void setProductListA(List<ProductVO> productListA) {
		this.productListA = productListA;
	}
	public void setProductListG(List<ProductVO> productListG) {
		this.productListG = productListG;
	}
	public void setRewardInvitee(int rewardInvitee) {
		this.rewardInvitee = rewardInvitee;
	}
	public void setRewardInviter(int rewardInviter) {
		this.rewardInviter = rewardInviter;
	}
	public void setVersionApp(VersionApp versionApp) {
		this.versionApp = versionApp;
	}

	
}
