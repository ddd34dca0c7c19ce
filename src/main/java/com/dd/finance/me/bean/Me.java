/*
 * Holds one user's account profile as plain string fields, filled and read only through getters
 * and setters with no validation, so any field may be null or empty. It is Serializable so a whole
 * profile can travel as an Intent extra; the authentication screen reads it back with
 * getSerializable("bean").
 */
package com.dd.finance.me.bean;

import java.io.Serializable;

public class Me implements Serializable {	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Balance is kept as text, not a number, so any parsing or formatting is left to the code that
	 * reads it.
	 */
	private String current_balance;
	private String nickName;
	private String realName;
	private String mobile;
	private String maskmobile;
	private String card_num;
	private String headimage;
	private String customerType;
	private String BindCard;
	/**
	 * Holds a status code as text; the authentication screen compares it against "-1", "0", "1"
	 * and "2".
	 */
	private String creditLineAuth;
	private String RefusalReason;
	
	
	
	public String getCurrent_balance() {
		return current_balance;
	}
	/**
	 * The parameter name differs from the field, so plain assignment without this works here.
	 */
	public void setCurrent_balance(String currentBalance) {
		current_balance = currentBalance;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getMaskmobile() {
		return maskmobile;
	}
	public void setMaskmobile(String maskmobile) {
		this.maskmobile = maskmobile;
	}
	public String getCard_num() {
		return card_num;
	}
	public void setCard_num(String cardNum) {
		card_num = cardNum;
	}
	public String getHeadimage() {
		return headimage;
	}
	public void setHeadimage(String headimage) {
		this.headimage = headimage;
	}
	public String getCustomerType() {
		return customerType;
	}
	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}
	public String getBindCard() {
		return BindCard;
	}
	public void setBindCard(String bindCard) {
		BindCard = bindCard;
	}
	public String getCreditLineAuth() {
		return creditLineAuth;
	}
	public void setCreditLineAuth(String creditLineAuth) {
		this.creditLineAuth = creditLineAuth;
	}
	public String getRefusalReason() {
		return RefusalReason;
	}
	public void setRefusalReason(String refusalReason) {
		RefusalReason = refusalReason;
	}
	
}
