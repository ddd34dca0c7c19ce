/*
 * Holds one loan as strings, together with its list of BorrowPlanListBean entries. getPlans
 * returns the stored list itself, so changes made through it show up in this bean.
 */
package com.dd.finance.borrow.bean;

import java.util.ArrayList;

/**
 * 借款明细:一笔借款及其还款计划
 */
public class BorrowListBean {
	private String id;
	/**
	 * Set here but never read back through this class.
	 */
	private String productType;
	private String description;
	private String status;
	private String statusInfo;
	/**
	 * A third status text beside status and statusInfo, stored independently of both.
	 */
	private String htStatusInfo;
	/**
	 * Amount and tenor are plain strings; no total or per-installment value is computed here.
	 */
	private String amount;
	private String tenor;
	private String startDate;
	private String paymentDate;
	/**
	 * Null until setPlans is called, so callers must check it before iterating.
	 */
	private ArrayList<BorrowPlanListBean> plans;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setProductType(String productType) {
		this.productType = productType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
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
	public String getHtStatusInfo() {
		return htStatusInfo;
	}
	public void setHtStatusInfo(String htStatusInfo) {
		this.htStatusInfo = htStatusInfo;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public String getTenor() {
		return tenor;
	}
	public void setTenor(String tenor) {
		this.tenor = tenor;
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
	public ArrayList<BorrowPlanListBean> getPlans() {
		return plans;
	}
	public void setPlans(ArrayList<BorrowPlanListBean> plans) {
		this.plans = plans;
	}
}
