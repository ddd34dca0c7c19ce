package com.dd.finance.me.bean;

import java.io.Serializable;

/**
 * 已绑定的银行卡
 */
public class MeBank implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String bankName;
	private String cardMake;	//卡号(掩码)
	private String cardIcon;	//银行图标地址

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getCardMake() {
		return cardMake;
	}
	public void setCardMake(String cardMake) {
		this.cardMake = cardMake;
	}
	public String getCardIcon() {
		return cardIcon;
	}
	public void setCardIcon(String cardIcon) {
		this.cardIcon = cardIcon;
	}
}
