/*
 * Holds one installment line of a monthly bill, with every value, including amount, tenor and
 * dates, kept as a string.
 */
package com.dd.finance.borrow.bean;

/**
 * 账单明细:当月账单里的一期
 */
public class BillHistoryBean {
	private String id;
	private String contractId;
	/**
	 * Set through its setter only; the class has no getter for it.
	 */
	private String userId;
	/**
	 * status and statusInfo are separate fields, and nothing here derives one from the other.
	 */
	private String status;
	private String statusInfo;
	private String startDate;
	private String paymentDate;
	/**
	 * Kept as text, so any count or arithmetic on the tenor happens in the caller.
	 */
	private String tenor;
	private String amount;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getContractId() {
		return contractId;
	}
	public void setContractId(String contractId) {
		this.contractId = contractId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatusInfo() {
		return statusInfo;
	}
	public void setStatusInfo(String statusInfo) {
		this.statusInfo = statusInfo;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getPaymentDate() {
		return paymentDate;
	}
	public void setPaymentDate(String paymentDate) {
		this.paymentDate = paymentDate;
	}
	public String getTenor() {
		return tenor;
	}
	public void setTenor(String tenor) {
		this.tenor = tenor;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
}
