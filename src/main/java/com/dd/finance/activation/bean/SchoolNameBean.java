/*
 * Holds one school name for a suggestion list.
 */
package com.dd.finance.activation.bean;

/**
 * 学校名称(联想列表)
 */
public class SchoolNameBean {

	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
