/*
 * Holds one borrow record as plain strings (id, amount, start and payment dates, the status
 * fields, tenor, description, product type) plus a list of PpiListBean entries. Values come in
 * through the all-arguments constructor or the setters, and the getters return them unchanged,
 * with no checking or conversion. Implementing Serializable lets instances go through Java
 * serialization.
 */
package com.dd.finance.borrow.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class BorrowNoPayListBean implements Serializable
{
	/**
	 * Fixed at 1L, so the serialized form keeps the same stream version identifier.
	 */
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String amount;
	private String startDate;
	private String paymentDate;
	private String htStatusInfo;
	private String status;
	private String tenor;
	private String description;
	/**
	 * The constructor and the setter store the caller's list itself, and the getter returns that
	 * same list, so changes made through any of these references show up in the bean.
	 */
	private ArrayList<PpiListBean> ppiList;
	private String statusInfo;
	private String productType;
	
	/**
	 * All parameters except ppiList are Strings, so two swapped arguments still compile; the order
	 * must match the field list exactly.
	 */
	public BorrowNoPayListBean(String id, String amount, String startDate, String paymentDate, String htStatusInfo, String status, String tenor, String description, ArrayList<PpiListBean> ppiList, String statusInfo, String productType)
	{
		super();
		this.id = id;
		this.amount = amount;
		this.startDate = startDate;
		this.paymentDate = paymentDate;
		this.htStatusInfo = htStatusInfo;
		this.status = status;
		this.tenor = tenor;
		this.description = description;
		this.ppiList = ppiList;
		this.statusInfo = statusInfo;
		this.productType = productType;
	}
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public String getAmount()
	{
		return amount;
	}
	public void setAmount(String amount)
	{
		this.amount = amount;
	}
	public String getStartDate()
	{
		return startDate;
	}
	public void setStartDate(String startDate)
	{
		this.startDate = startDate;
	}
	public String getPaymentDate()
	{
		return paymentDate;
	}
	public void setPaymentDate(String paymentDate)
	{
		this.paymentDate = paymentDate;
	}
	public String getHtStatusInfo()
	{
		return htStatusInfo;
	}
	public void setHtStatusInfo(String htStatusInfo)
	{
		this.htStatusInfo = htStatusInfo;
	}
	public String getStatus()
	{
		return status;
	}
	public void setStatus(String status)
	{
		this.status = status;
	}
	public String getTenor()
	{
		return tenor;
	}
	public void setTenor(String tenor)
	{
		this.tenor = tenor;
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public ArrayList<PpiListBean> getPpiList()
	{
		return ppiList;
	}
	public void setPpiList(ArrayList<PpiListBean> ppiList)
	{
		this.ppiList = ppiList;
	}
	public String getStatusInfo()
	{
		return statusInfo;
	}
	public void setStatusInfo(String statusInfo)
	{
		this.statusInfo = statusInfo;
	}
	public String getProductType()
	{
		return productType;
	}
	public void setProductType(String productType)
	{
		this.productType = productType;
	}
}
