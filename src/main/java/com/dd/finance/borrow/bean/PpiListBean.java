package com.dd.finance.borrow.bean;

import java.io.Serializable;

/**
 * 未还借款的一期还款计划
 */
public class PpiListBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String amount;
	private String paymentDate;
	private String status;
	private String tenor;
	private String statusInfo;

	public PpiListBean(String id, String amount, String paymentDate, String status, String tenor, String statusInfo) {
		this.id = id;
		this.amount = amount;
		this.paymentDate = paymentDate;
		this.status = status;
		this.tenor = tenor;
		this.statusInfo = statusInfo;
	}
	public String getId() {
		return id;
	}
	public String getAmount() {
		return amount;
	}
	public String getPaymentDate() {
		return paymentDate;
	}
	public String getStatus() {
		return status;
	}
	public String getTenor() {
		return tenor;
	}
}
