/*
 * Uploads files and string fields to a URL as a multipart POST through Volley. The constructor
 * builds a queue backed by MultiPartStack and stores it in a static field. An instance must
 * therefore exist before requests are added, and each new instance replaces the queue that every
 * instance shares.
 */
package com.mitatix.utils.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.multi.MultiPartStack;
import com.android.volley.multi.MultiPartStringRequest;
import com.android.volley.toolbox.Volley;
import com.mitatix.utils.tools.MyLog;

import java.io.File;
import java.util.Map;

public class RequestImageNet {
	private static final String TAG = RequestImageNet.class.getSimpleName();
	Context context;
	private static RequestQueue mSingleQueue;

	public RequestImageNet(Context ctx) {

		this.context = ctx;
		// 使用MultiPartStack创建RequestQueue，以支持multipart文件上传
		mSingleQueue = Volley.newRequestQueue(context, new MultiPartStack());
	}
	/**
	 * 
	 * @param url
	 * @param files 文件，可上传多个
	 * @param params 上传字符串
	 * @param listener
	 * @param errorListener
	 * @param tag
	 */
	public void addPutUploadFileRequest(String url, final Map<String, File> files,final Map<String, String> params,
			Response.Listener<String> listener, com.android.volley.Response.ErrorListener errorListener,Object tag){
		// A null url or listener drops the request without notice; a null errorListener is passed
		// through.
		if (url == null || listener == null) {
			return;
		}
		// The anonymous subclass hands the caller's maps to the request as its file and string
		// parts.
		Request<String> req = new MultiPartStringRequest(Request.Method.POST, url,listener,
				errorListener) {
			@Override
			public Map<String, File> getFileUploads() {
				return files;
			}
			@Override
			public Map<String, String> getStringUploads() {
				return params;
			}
		};

		MyLog.e(TAG, " volley put : uploadFile " + url);
		mSingleQueue.add(req);

	}


}
