/*
 * Holds fixed lookup data for the app: the preferences file name, two integer codes, an enum of
 * verification-code purposes, and static methods that build code-to-label tables for form fields.
 * Each map method builds and fills a fresh HashMap on every call, so callers get their own copy
 * and nothing is shared between calls. Keys are short string codes and values are Chinese display
 * labels, while getDegreeMap returns an ordered list of key/val tables instead.
 */
package com.mitatix.utils.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class Constants {
	/**
	 * sp name
	 */
	public static final String SETTING_PREFERENCE_NAME = "SETTING_PREFERENCE";

	public static final int PIC_PICKED_CODE = 100001;// 相册选取
	public static final int AVATAR_PICKED_CODE = 100002;// 头像框选取
	// 验证码用途
	public enum verifyCodeEnum {
		REG, ZHDLPS, ZHJYPS, XGDLPS, XGJYPS, ADDBANKCARD, WITHDRAWALS, REPAYMENT
	};

//	密保问题
	public static final HashMap<String, String> getSecretQuestionMap() {
		// Keys are the strings "0" to "13", not ints, so a lookup such as get(3) with an Integer
		// returns null.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("0", "我妈妈的名字是?");
		map.put("1", "我初恋的名字是?");
		map.put("2", "我爸爸的名字是?");
		map.put("3", "我的出生地在哪?");
		map.put("4", "我妈妈的出生地在哪?");
		map.put("5", "我丈夫的名字是?");
		map.put("6", "我宝宝的名字是?");
		map.put("7", "我毕业的院校是?");
		map.put("8", "我的生日是?");
		map.put("9", "我丈夫的生日是?");
		map.put("10", "我妈妈的生日是?");
		map.put("11", "我爸爸的生日是?");
		map.put("12", "我宝宝的生日是?");
		map.put("13", "我的手机号是?");

		return map;
	}

//	渠道来源
	public static final HashMap<String, String> getCustomerChannelMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Code B002 has no entry here, so get("B002") returns null, and callers must handle null
		// for any code not listed.
		map.put("B000", "PC");
		map.put("B001", "手机");
		map.put("B003", "线下");

		return map;
	}

	// 客户状态
	public static final HashMap<String, String> getCustomerStatusMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("A00", "正常");
		map.put("A01", "异常");
		map.put("A09", "失效");

		return map;
	}

	// 证件类型
	public static final HashMap<String, String> getPaperTypeMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// The same code, such as B001, appears in several of these maps with different labels, so
		// a code only means something together with the map it came from.
		map.put("B001", "身份证");
		map.put("B002", "护照");
		map.put("B003", "台胞证");
		map.put("B004", "港澳通行证");
		map.put("B005", "军官证");
		map.put("B006", "其它");

		return map;
	}

//	婚姻状态
	public static final HashMap<String, String> getMaritalStatusMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("A1", "未婚");
		map.put("A2", "已婚");
		map.put("A3", "离异");
		map.put("A4", "其它");

		return map;
	}

//	职业
	public static final HashMap<String, String> getOccupationMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("B001", "经理");
		map.put("B002", "职员");
		map.put("B003", "学生");

		return map;
	}

	// 风险等级
	public static final HashMap<String, String> getRiskLevelMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("B001", "低");
		map.put("B002", "中");
		map.put("B003", "高");
		map.put("B004", "极高");

		return map;
	}

	// 所属行业
	public static final HashMap<String, String> getCompanyTradeMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// This table runs from B000 to B018. HashMap iteration does not keep this insertion order,
		// so any displayed list built from it needs its own ordering.
		map.put("B000", "制造业");
		map.put("B001", "IT");
		map.put("B002", "政府机关");
		map.put("B003", "媒体/广告");
		map.put("B004", "零售/批发");
		map.put("B005", "教育/培训");
		map.put("B006", "公共事业");
		map.put("B007", "交通运输业");
		map.put("B008", "房地产业");
		map.put("B009", "能源业");
		map.put("B010", "金融/法律");
		map.put("B011", "餐饮/旅馆业");
		map.put("B012", "医疗/卫生/保健");
		map.put("B013", "建筑工程");
		map.put("B014", "农业");
		map.put("B015", "娱乐服务业");
		map.put("B016", "体育/艺术");
		map.put("B017", "公益组织");
		map.put("B018", "其它");

		return map;
	}

//	公司性质
	public static final HashMap<String, String> getCompanyNatureMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("B001", "国家机关");
		map.put("B002", "事业单位");
		map.put("B003", "央企");
		map.put("B004", "地方国资委直属企业");
		map.put("B005", "世界500强");
		map.put("B006", "外资企业");
		map.put("B007", "一般上市公司");
		map.put("B008", "一般民营企业");
		map.put("B009", "个体经营者");
		map.put("B010", "其他");

		return map;
	}

//	学历
	public static final HashMap<String, String> getEducationMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("B001", "高中或以下");
		map.put("B002", "大专");
		map.put("B003", "本科");
		map.put("B004", "研究生或以上");

		return map;
	}

	// 学位
	public static final ArrayList<Hashtable<String, String>> getDegreeMap() {

		// A list is used rather than a map so that the order 4, 3, 2 is kept, and each entry is
		// its own Hashtable with fixed "key" and "val" fields.
		ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		hashtable.put("key", "4");
		hashtable.put("val", "专科");
		list.add(hashtable);
		// A new Hashtable is needed for each entry, because reusing the previous one would
		// overwrite the entry already added to the list.
		hashtable = new Hashtable<String, String>();
		hashtable.put("key", "3");
		hashtable.put("val", "本科");
		list.add(hashtable);
		hashtable = new Hashtable<String, String>();
		hashtable.put("key", "2");
		hashtable.put("val", "硕士");
		list.add(hashtable);
		return list;
	}

}
