package com.mitatix.utils.diy.banner;

/**
 * 广告图：图片地址与点击打开的页面地址
 */
public class BannerBean {
	private String img;
	private String url;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
