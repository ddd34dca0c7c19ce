/*
 * Stand-in: no served Volley holds this helper. It turns a VolleyError into the state key that
 * com.mitatix.utils.net.HttpState maps to the message the user sees.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class VolleyErrorHelper {

	/**
	 * @return the HTTP status code of the reply ("404", "500", ...) when the server answered,
	 *         else the kind of failure ("TimeoutError", "NoConnectionError", ...)
	 */
	public static String getMessage(VolleyError error) {
		if (error == null) {
			return "UnknownError";
		}
		if (error.networkResponse != null && !(error instanceof ParseError)) {
			return String.valueOf(error.networkResponse.statusCode);
		}
		if (error instanceof TimeoutError) {
			return "TimeoutError";
		} else if (error instanceof NoConnectionError) {
			return "NoConnectionError";
		} else if (error instanceof AuthFailureError) {
			return "AuthFailureError";
		} else if (error instanceof ServerError) {
			return "ServerError";
		} else if (error instanceof NetworkError) {
			return "NetworkError";
		} else if (error instanceof ParseError) {
			return "ParseError";
		}
		return "UnknownError";
	}
}
