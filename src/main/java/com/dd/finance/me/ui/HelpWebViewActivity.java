/*
 * Shows a help page in a WebView whose URL is not known up front but is fetched from the server.
 * onCreate sets up the views and WebView, then questionPage sends the request through the
 * inherited net helper with sListener and eListener. On a non-negative result the URL from the
 * "questionPage" field is loaded; a null response, a negative result or a network error shows a
 * toast and finishes the screen. The loading dialog covers the request and then, through the
 * WebView client, each page load.
 */
package com.dd.finance.me.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class HelpWebViewActivity extends BaseActivity {

	private static final String TAG = HelpWebViewActivity.class.getSimpleName();
	
	Button backBtn;
	TextView titleTv;
	WebView webView;
	
	
	String homeUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview);
		super.onCreate(savedInstanceState);
		// Stays empty until the server response supplies the real page address.
		homeUrl = "";
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		titleTv = (TextView) findViewById(R.id.titleTv);
		webView = (WebView) findViewById(R.id.webView);
		
		initWebView();
		
		// Runs after initWebView so the WebView client is already in place when the response
		// triggers loadUrl.
		questionPage();
	}
	
	
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		webView.requestFocus();
		webView.getSettings().setJavaScriptEnabled(true);
		//下面设置不用缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);//设置是否显示缩放控件  
        ws.setLoadWithOverviewMode(true);//设置全屏还是平铺 
		
		webView.setWebViewClient(new MyWebViewClient());
		
		
		webView.setWebChromeClient(new BaseWebChromeClient());
	}

	/**
	 * 帮助与反馈
	 */
	private void questionPage(){
		// Either listener closes this dialog, so every request outcome dismisses it.
		showLoadingDialog();
		// sListener and eListener are field initializers, so they already exist when onCreate
		// reaches this call.
		net.questionPage(sListener, eListener);
	}
	
	
	private void back(){
		finish();
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		closeLoadingDialog();
		webView.destroy();
		super.onDestroy();
	}
	
	

	
	
	class BaseWebChromeClient extends WebChromeClient{
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
		
	}
	
	class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MyLog.e(TAG,"shouldOverrideUrlLoading");
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MyLog.e(TAG,"onPageStarted");
			super.onPageStarted(view, url, favicon);
			showLoadingDialog();
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			MyLog.e(TAG,"onPageFinished");
			closeLoadingDialog();
			super.onPageFinished(view, url);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			MyLog.e(TAG,"onReceivedError");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			MyLog.e(TAG,"onReceivedSslError");
			handler.cancel();
		}
	}
	
	
	
	/**
	 * Handles the help-page reply. Example: {"result":"0","message":"","questionPage":"<url>"}
	 * parses result 0, which is not negative, so no toast appears and the URL is loaded. With
	 * "result" absent the default "-1" gives -1, so the server message, or a fixed fallback text
	 * if it is empty, is shown and the screen closes.
	 */
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Closed before the try block so the dialog is gone even if parsing throws below.
			closeLoadingDialog();
			try {
				if(response == null){
					showToast("服务器未返回数据.");
					back();
				}else{
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if(result < 0){
						showToast(message.equals("")?"系统错误":message);
						back();
					}else{
						if(!TextUtils.isEmpty(message)){
							showToast(message);
						}
						// A missing "questionPage" field leaves homeUrl empty and loads an empty
						// URL.
						homeUrl = response.isNull("questionPage") ? "" : response.getString("questionPage");
						webView.loadUrl(homeUrl);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			// The Volley error message is used as a key into the HttpState table to find the
			// user-facing text.
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
			// With no URL to show, a failed request closes the screen.
			back();
		}
	};
	
}
