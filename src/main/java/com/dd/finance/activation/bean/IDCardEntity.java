/*
 * Carries the recognized ID card fields and the captured photo's path from the camera screen to
 * step two, as a Serializable Intent extra.
 */
package com.dd.finance.activation.bean;

import java.io.Serializable;

/**
 * 身份证识别结果：姓名、身份证号、住址和身份证照片路径
 */
public class IDCardEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String idnumber;
	private String address;
	/**
	 * This is the file path of the photo the fields were read from; it holds no image data.
	 */
	private String imgPath;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdnumber() {
		return idnumber;
	}
	public void setIdnumber(String idnumber) {
		this.idnumber = idnumber;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getImgPath() {
		return imgPath;
	}
	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}
}
