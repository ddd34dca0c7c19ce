/*
 * Holds one transaction record as plain strings, amount and date included, so formatting and
 * parsing happen wherever the record is read.
 */
package com.dd.finance.bill.bean;

/**
 * 账单(交易记录)
 */
public class BillListBean {

	private String id;
	private String referenceNumber;		//交易流水号
	/**
	 * Written by its setter only; no getter reads it back from this class.
	 */
	private String customerId;
	/**
	 * A string, so no rounding or number format is applied here.
	 */
	private String transactionAmount;
	private String transactionDate;
	private String transactionDescription;
	/**
	 * Kept as the raw code string; nothing in this class maps it to a label.
	 */
	private String status;				//交易类型 T1~T8
	/**
	 * Stored as received; any HTML rendering is left to the code that displays it.
	 */
	private String targetAccount;		//对方账户(HTML)

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getReferenceNumber() {
		return referenceNumber;
	}
	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public String getTransactionAmount() {
		return transactionAmount;
	}
	public void setTransactionAmount(String transactionAmount) {
		this.transactionAmount = transactionAmount;
	}
	public String getTransactionDate() {
		return transactionDate;
	}
	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}
	public String getTransactionDescription() {
		return transactionDescription;
	}
	public void setTransactionDescription(String transactionDescription) {
		this.transactionDescription = transactionDescription;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTargetAccount() {
		return targetAccount;
	}
	public void setTargetAccount(String targetAccount) {
		this.targetAccount = targetAccount;
	}
}
