/*
 * Holds the user fields that are filled in after login, all as strings. Only the id, username and
 * mobile number have getters; the other fields are written through setters alone.
 */
package com.dd.finance.account.bean;

/**
 * 登录返回的用户信息（JSONAnalysis.analysisUser 解析）
 */
public class User {
	private String id;
	private String username;
	private String email;
	private String password;
	/**
	 * A plain string: no date parsing or format check happens here.
	 */
	private String createDate;
	private String nickname;
	private String mobilePhoneNumber;
	private String status;
	private String headimage;
	/**
	 * These four fields begin with a capital letter, so their setters assign them without this;
	 * the lowercase parameter names do not shadow them.
	 */
	private String AuthIdentity;
	private String BindCard;
	private String CreditLineAuth;
	private String RefusalReason;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}
	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setHeadimage(String headimage) {
		this.headimage = headimage;
	}
	public void setAuthIdentity(String authIdentity) {
		AuthIdentity = authIdentity;
	}
	public void setBindCard(String bindCard) {
		BindCard = bindCard;
	}
	public void setCreditLineAuth(String creditLineAuth) {
		CreditLineAuth = creditLineAuth;
	}
	public void setRefusalReason(String refusalReason) {
		RefusalReason = refusalReason;
	}
}
