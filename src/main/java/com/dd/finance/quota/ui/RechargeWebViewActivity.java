/*
 * Shows a recharge web page in a WebView, loading the address passed in the "url" intent extra.
 * The WebViewClient shows the loading dialog as each page starts and closes it when the page
 * finishes. When navigation reaches a URL containing the recharge return path, it broadcasts a
 * recharge change and closes the screen. The on-screen back button, the back key and that return
 * URL all leave through back(), which closes the dialog, stops loading and finishes the activity.
 */
package com.dd.finance.quota.ui;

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
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.tools.MyLog;

public class RechargeWebViewActivity extends BaseActivity {
	private static final String TAG = RechargeWebViewActivity.class
			.getSimpleName();
	Button backBtn;
	TextView titleTv;
	String homeUrl;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview);
		super.onCreate(savedInstanceState);
		this.homeUrl = getIntent().getStringExtra("url");
		MyLog.e(TAG, "homeUrl=" + homeUrl);

		this.backBtn = (Button) findViewById(R.id.backBtn);
		this.backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		this.titleTv = ((TextView) findViewById(R.id.titleTv));
		this.webView = ((WebView) findViewById(R.id.webView));
		// Settings and both clients are installed before loadUrl, so the first page already runs
		// with JavaScript on and opens the loading dialog.
		this.initWebView();

		this.titleTv.setText("充值");
		this.webView.loadUrl(this.homeUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// Focus on the WebView lets its page receive keyboard input.
		this.webView.requestFocus();

		// WebSettings———Web视图的设置
		this.webView.getSettings().setJavaScriptEnabled(true);// 允许JS
		this.webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);

		WebSettings ws; // 声明一个 WebSettings 对象。

		ws = this.webView.getSettings(); // 实例化 WebSettings 对象
		ws.setSupportZoom(true); // 设置页面可缩放
		ws.setLoadWithOverviewMode(true);

		this.webView.setWebViewClient(new MyWebViewClient());
		this.webView.setWebChromeClient(new BaseWebChromeClient());
	}

	/**
	 * Shared exit path: closing the dialog first keeps it from outliving the activity, and
	 * stopping the load keeps pending callbacks from running after finish.
	 */
	private void back() {
		closeLoadingDialog();
		this.webView.stopLoading();
		finish();
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isDispatch;
		// Only the first down event of a back press is consumed; the up event and key repeats
		// (repeat count above zero) go to the default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {

			back();
			isDispatch = true; // 中断事件继续传播
		} else {
			isDispatch = super.dispatchKeyEvent(event);
		}
		return isDispatch;
	}

	protected void onDestroy() {
		closeLoadingDialog();
		// The WebView is destroyed before super.onDestroy, after the dialog is closed.
		this.webView.destroy();
		super.onDestroy();
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MyLog.e(TAG, "shouldOverrideUrlLoading");
			boolean flag = false;
			// A match broadcasts a recharge change so listening screens can refresh, then closes
			// this screen; any other URL gets the default WebViewClient handling.
			if (url.contains("front/account/dcity/return_url")) {
				MyBroadcast.sendRechargeChangeBroadcast(RechargeWebViewActivity.this);
				back();
			} else {
				flag = super.shouldOverrideUrlLoading(view, url);
			}

			return flag;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MyLog.e(TAG, "onPageStarted");
			super.onPageStarted(view, url, favicon);
			// Each page start opens the dialog and the matching onPageFinished closes it.
			showLoadingDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			MyLog.e(TAG, "onPageFinished");
			closeLoadingDialog();
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			MyLog.e(TAG, "onReceivedError");
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
	    public void onReceivedSslError(WebView view,
	            SslErrorHandler handler, SslError error) {
			MyLog.e(TAG, "onReceivedSslError");
	        // Cancelling refuses the certificate, so that page load stops.
	        handler.cancel();// Android默认的处理方式
	    }
	}

	class BaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

	}
}
