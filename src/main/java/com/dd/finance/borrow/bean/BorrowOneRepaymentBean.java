/*
 * Holds one month's bill as strings, and is Serializable so it can be put in an Intent or a
 * Bundle.
 */
package com.dd.finance.borrow.bean;

import java.io.Serializable;

/**
 * 本月账单:一个月的账单
 */
public class BorrowOneRepaymentBean implements Serializable {
	/**
	 * Fixed version id for serialization; changing it makes copies serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String month_date;
	private String amount;
	private String payment_date;
	/**
	 * Kept as raw text; nothing in this class interprets it.
	 */
	private String status;

	public String getMonth_date() {
		return month_date;
	}
	public void setMonth_date(String month_date) {
		this.month_date = month_date;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getPayment_date() {
		return payment_date;
	}
	public void setPayment_date(String payment_date) {
		this.payment_date = payment_date;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
