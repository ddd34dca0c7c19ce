/*
 * Wraps one private SharedPreferences file, named by Constants.SETTING_PREFERENCE_NAME, with a
 * getter and a setter for each stored value. Every setter opens an editor, writes one key and
 * calls commit(), which writes synchronously on the calling thread. Getters fall back to a default
 * when a key is missing. Username, mobile and password pass through Sys_DataSig.enc on write and
 * Sys_DataSig.unenc on read, and every other value is stored as given. Login state is derived from
 * the stored user ID, and exitSys clears it together with the credit-line value.
 */
package com.mitatix.utils.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.mitatix.utils.aes.Sys_DataSig;

public class MySharedPreferences {
	SharedPreferences prefs;
	Context ctx;

	public MySharedPreferences(Context ctx) {
		prefs = ctx.getSharedPreferences(//
				Constants.SETTING_PREFERENCE_NAME, Context.MODE_PRIVATE);
		this.ctx = ctx;
	}

	public String getSourceID() {
		return prefs.getString("sourceID", "");
	}

	public void setSourceID(String sourceID) {
		Editor edit = prefs.edit();
		edit.putString("sourceID", sourceID);
		edit.commit();
	}

	/**
	 * Defaults to true, so a fresh install reports first entry until setFirstEnter(false) has been
	 * written.
	 */
	public Boolean getFirstEnter() {
		return prefs.getBoolean("isFirstEnter", true);
	}

	public void setFirstEnter(Boolean isFirstEnter) {
		Editor edit = prefs.edit();
		edit.putBoolean("isFirstEnter", isFirstEnter);
		edit.commit();
	}

	public Boolean getFirstShowAuthentication() {
		return prefs.getBoolean("isFirstShowAuthentication", false);
	}

	public void setFirstShowAuthentication(Boolean isFirstShowAuthentication) {
		Editor edit = prefs.edit();
		edit.putBoolean("isFirstShowAuthentication", isFirstShowAuthentication);
		edit.commit();
	}

	public Boolean getIsOpenGesture() {
		return prefs.getBoolean("isOpenGesture", false);
	}

	public void setIsOpenGesture(Boolean isOpenGesture) {
		Editor edit = prefs.edit();
		edit.putBoolean("isOpenGesture", isOpenGesture);
		edit.commit();
	}

	/**
	 * Logged in means userID is non-empty, so both a never-set key and the "" written by exitSys
	 * read as logged out.
	 */
	public boolean getIsLogin() {
		boolean isLogin = false;
		String userId = getUserID();
		if (!TextUtils.isEmpty(userId)) {
			isLogin = true;
		}
		return isLogin;
	}

	public void exitSys() {
		setUserID("");
		// This stores "" rather than removing the key, so getCreditLineAuth then returns ""
		// instead of its default "-1".
		setCreditLineAuth("");
	}

	public String getUserID() {
		return prefs.getString("userID", "");
	}

	public void setUserID(String userID) {
		Editor edit = prefs.edit();
		edit.putString("userID", userID);
		edit.commit();
	}

	public String getUsername() {
		return Sys_DataSig.unenc(prefs.getString("username", ""));
	}

	public void setUsername(String username) {
		Editor edit = prefs.edit();
		// The stored text is whatever enc produced, so reading this key without unenc, or writing
		// it without enc, breaks the round trip with getUsername.
		edit.putString("username", Sys_DataSig.enc(username));
		edit.commit();
	}

	public String getMobile() {
		return Sys_DataSig.unenc(prefs.getString("mobile", ""));
	}

	public void setMobile(String mobile) {
		Editor edit = prefs.edit();
		edit.putString("mobile", Sys_DataSig.enc(mobile));
		edit.commit();
	}
	
	public String getPassword() {
		return Sys_DataSig.unenc(prefs.getString("password", ""));
	}
	
	public void setPassword(String password) {
		Editor edit = prefs.edit();
		edit.putString("password", Sys_DataSig.enc(password));
		edit.commit();
	}

	public String getQueryBuyPassword() {
		return prefs.getString("queryBuyPassword", "");
	}

	public void setQueryBuyPassword(String queryBuyPassword) {
		Editor edit = prefs.edit();
		edit.putString("queryBuyPassword", queryBuyPassword);
		edit.commit();
	}

	public String getCreditLineAuth() {
		return prefs.getString("creditLineAuth", "-1");
	}

	public void setCreditLineAuth(String creditLineAuth) {
		Editor edit = prefs.edit();
		edit.putString("creditLineAuth", creditLineAuth);
		edit.commit();
	}

	public String getLatitude() {
		return prefs.getString("latitude", "");
	}

	public void setLatitude(String latitude) {
		Editor edit = prefs.edit();
		edit.putString("latitude", latitude);
		edit.commit();
	}

	public String getLongitude() {
		// The stored key is spelled "lontitude" in both the getter and the setter, so changing the
		// key string would lose values that were already saved.
		return prefs.getString("lontitude", "");
	}

	public void setLongitude(String longitude) {
		Editor edit = prefs.edit();
		edit.putString("lontitude", longitude);
		edit.commit();
	}

	public String getGrabAndroidInfoTime() {
		return prefs.getString("grabAndroidInfoTime", "");
	}

	/**
	 * The value is stored as an opaque string, and no date format is checked here.
	 */
	public void setGrabAndroidInfoTime(String day) {
		Editor edit = prefs.edit();
		edit.putString("grabAndroidInfoTime", day);
		edit.commit();
	}

	public String getCardID() {
		return prefs.getString("cardID", "");
	}

	public void setCardID(String cardID) {
		Editor edit = prefs.edit();
		edit.putString("cardID", cardID);
		edit.commit();
	}

	public String getBlackbox() {
		return prefs.getString("blackbox", "");
	}

	public void setBlackbox(String blackbox) {
		Editor edit = prefs.edit();
		edit.putString("blackbox", blackbox);
		edit.commit();
	}

}
