/*
 * Maps a JSON object onto a new User bean, copying each field as a string and substituting a
 * default when the key is missing or holds JSON null.
 */
package com.mitatix.utils.net;

import com.dd.finance.account.bean.User;

import org.json.JSONObject;

public class JSONAnalysis {
	public static User analysisUser(JSONObject jo){
		
		// Stays null when jo is null; an exception after construction still returns the partly
		// filled bean.
		User bean=null;
		try {
		if(jo!=null)
		{
			bean=new User();
			bean.setId(jo.isNull("id")?"":jo.getString("id"));
			bean.setUsername(jo.isNull("username")?"":jo.getString("username"));
			bean.setEmail(jo.isNull("email")?"":jo.getString("email"));
			bean.setPassword(jo.isNull("password")?"":jo.getString("password"));
			bean.setCreateDate(jo.isNull("createDate")?"":jo.getString("createDate"));
			bean.setNickname(jo.isNull("nickname")?"":jo.getString("nickname"));
			bean.setMobilePhoneNumber(jo.isNull("mobilePhoneNumber")?"":jo.getString("mobilePhoneNumber"));
			bean.setStatus(jo.isNull("status")?"":jo.getString("status"));
			bean.setHeadimage(jo.isNull("headimage")?"":jo.getString("headimage"));
			// Unlike the other fields, these three default to fixed codes instead of an empty
			// string.
			bean.setAuthIdentity(jo.isNull("AuthIdentity")?"B000":jo.getString("AuthIdentity"));
			bean.setBindCard(jo.isNull("BindCard")?"0":jo.getString("BindCard"));
			bean.setCreditLineAuth(jo.isNull("CreditLineAuth")?"0":jo.getString("CreditLineAuth"));
			bean.setRefusalReason(jo.isNull("RefusalReason")?"":jo.getString("RefusalReason"));
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bean;
	}
}
