/*
 * Stand-in: the multipart upload request that no served Volley holds. MultiPartStack sends its
 * getStringUploads() and getFileUploads() as multipart/form-data; the reply body is delivered as a String.
 */
package com.android.volley.multi;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class MultiPartStringRequest extends Request<String> {
	private final Response.Listener<String> mListener;
	// MultiPartStack发送前填入
	byte[] multipartBody;
	String multipartContentType;

	public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		setShouldCache(false);
	}

	/** 文件部分：表单字段名 → 文件 */
	public abstract Map<String, File> getFileUploads();

	/** 文字部分：表单字段名 → 值 */
	public abstract Map<String, String> getStringUploads();

	@Override
	public String getBodyContentType() {
		return multipartContentType;
	}

	@Override
	public byte[] getBody() {
		return multipartBody;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
