/*
 * Shows one web page in a full-screen WebView under a title bar, taking the title and start URL
 * from the "title" and "homeUrl" Intent extras. onCreate binds the views, configures the WebView
 * through initWebView and then loads the URL. The WebView client shows the inherited loading
 * dialog when a page starts and closes it when the page finishes. The on-screen back button and
 * the hardware back key both finish the screen instead of stepping back through web history, and
 * onDestroy closes any open dialog before destroying the WebView.
 */
package com.dd.finance.me.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.tools.MyLog;

public class CommonWebViewActivity extends BaseActivity {

	private static final String TAG = CommonWebViewActivity.class.getSimpleName();
	
	Button backBtn;
	TextView titleTv;
	WebView webView;
	
	
	String title;
	String homeUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview);
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		homeUrl = getIntent().getStringExtra("homeUrl");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText(title);
		webView = (WebView) findViewById(R.id.webView);
		
		initWebView();
		
		// A null homeUrl extra is passed straight to loadUrl.
		webView.loadUrl(homeUrl);
	}
	
	
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(){
		webView.requestFocus();
		// JavaScript must be on for scripted pages; the annotation only silences the lint warning.
		webView.getSettings().setJavaScriptEnabled(true);
		//下面设置不用缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebSettings ws = webView.getSettings();
        ws.setSupportZoom(true);//设置是否显示缩放控件  
        ws.setLoadWithOverviewMode(true);//设置全屏还是平铺 
		
		// The client must be set before loadUrl in onCreate so the loading-dialog callbacks fire
		// for the first page.
		webView.setWebViewClient(new MyWebViewClient());
		
		
		webView.setWebChromeClient(new BaseWebChromeClient());
	}

	private void back(){
		finish();
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first key-down is acted on: repeat count 0 keeps a held key from calling finish
		// again, and the matching key-up falls through to the default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		// onPageStarted may have shown the dialog without onPageFinished closing it, so it is
		// closed here before the window goes away.
		closeLoadingDialog();
		webView.destroy();
		super.onDestroy();
	}
	
	

	
	
	/**
	 * Only delegates to the default behaviour; it is the hook for progress updates.
	 */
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
			// Each navigation, including redirects, reopens the dialog, and onPageFinished closes
			// it again.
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
			// Cancelling drops the load of any page whose certificate check fails, instead of
			// proceeding.
			handler.cancel();
		}
	}
	
}
