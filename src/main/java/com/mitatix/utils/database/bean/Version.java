package com.mitatix.utils.database.bean;

/**
 * 服务器返回的版本信息
 */
public class Version {
	private String id;
	// 标题
	private String title;
	// 更新内容
	private String content;
	// 安装包地址
	private String url;
	// 类型："1"为强制升级
	private String type;
	// 版本名称
	private String version;
	private String c;
	private String ch;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setC(String c) {
		this.c = c;
	}

	public void setCh(String ch) {
		this.ch = ch;
	}
}
