package com.dd.finance.me.bean;

/**
 * 优惠(名称与数额)
 */
public class MeDiscount {

	private String name;
	private String cnt;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCnt() {
		return cnt;
	}
	public void setCnt(String cnt) {
		this.cnt = cnt;
	}
}
