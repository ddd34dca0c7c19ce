/*
 * Maps a failure key, either an error class name or an HTTP status code as text, to a message to
 * show the user.
 */
package com.mitatix.utils.net;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求失败的状态（VolleyErrorHelper.getMessage 的返回值）对应的提示
 */
public class HttpState {
	private static final Map<String, String> httpStateMap = new HashMap<String, String>() {
		@Override
		public String get(Object key) {
			String msg = super.get(key);
			// A key without an entry never yields null: get("418") returns the generic failure
			// text with "(418)" appended. Only get is overridden, so containsKey still sees just
			// the real entries.
			return msg == null ? "网络请求失败(" + key + ")" : msg;
		}
	};

	static {
		httpStateMap.put("TimeoutError", "网络连接超时，请稍后再试");
		httpStateMap.put("NoConnectionError", "无法连接服务器，请检查网络");
		httpStateMap.put("NetworkError", "网络异常，请检查网络");
		httpStateMap.put("AuthFailureError", "身份验证失败");
		httpStateMap.put("ServerError", "服务器错误");
		httpStateMap.put("ParseError", "服务器返回数据异常");
		httpStateMap.put("UnknownError", "未知错误");
		httpStateMap.put("400", "请求参数错误");
		httpStateMap.put("401", "身份验证失败");
		httpStateMap.put("403", "没有访问权限");
		httpStateMap.put("404", "请求的地址不存在");
		httpStateMap.put("500", "服务器内部错误");
		httpStateMap.put("502", "服务器网关错误");
		httpStateMap.put("503", "服务器暂时不可用");
	}

	public static Map<String, String> getHttpStateMap() {
		// Returns the shared map itself, so a put through it changes the text for every caller.
		return httpStateMap;
	}
}
