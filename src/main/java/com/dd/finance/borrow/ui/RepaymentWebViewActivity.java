/*
 * Shows a repayment page from the Intent's url extra in a WebView, with JavaScript enabled and
 * caching off. MyWebViewClient opens the loading dialog when a page starts and closes it when the
 * page finishes. It also closes the screen once navigation reaches a URL containing the return
 * path. back() is shared by the title button, the hardware back key and that return URL.
 */
package com.dd.finance.borrow.ui;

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

public class RepaymentWebViewActivity extends BaseActivity {
	private static final String TAG = RepaymentWebViewActivity.class
			.getSimpleName();
	Button backBtn;
	TextView titleTv;
	WebView webView;

	String homeUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview);
		super.onCreate(savedInstanceState);
		homeUrl = this.getIntent().getStringExtra("url");
		MyLog.e(TAG, "homeUrl=" + homeUrl);

		backBtn = (Button) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		titleTv = (TextView) this.findViewById(R.id.titleTv);

		webView = (WebView) this.findViewById(R.id.webView);
		initWebView();

		titleTv.setText("还款");
		webView.loadUrl(homeUrl);

	}

	// 初始化WebView
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView.requestFocus();
		webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every page load come from the network instead of the cache; zoom and
		// overview mode let wide pages fit the screen.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		WebSettings ws = webView.getSettings();
		ws.setSupportZoom(true);
		ws.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new BaseWebChromeClient());
	}

	/**
	 * Closes any dialog opened by onPageStarted, stops the current load and finishes.
	 */
	private void back() {
		closeLoadingDialog();
		webView.stopLoading();
		finish();
	}

	// 捕获back键和手机上的回退键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Acts only on the first key-down of back, so a held key does not call back repeatedly.
		// Back always closes the screen instead of stepping back through WebView history.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		closeLoadingDialog();
		// The dialog is closed before the WebView is destroyed, in case a page was still loading.
		webView.destroy();
		super.onDestroy();
	}

	class BaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MyLog.e(TAG, "shouldOverrideUrlLoading");
			// A URL containing the return path closes the activity; returning false then lets the
			// WebView itself handle the load while the activity finishes.
			if (url.contains("front/account/dcity/return_url")) {
				back();
				return false;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			MyLog.e(TAG, "onPageStarted");
			super.onPageStarted(view, url, favicon);
			RepaymentWebViewActivity.this.showLoadingDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			MyLog.e(TAG, "onPageFinished");
			RepaymentWebViewActivity.this.closeLoadingDialog();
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
			// Cancelling stops the load of any page whose SSL check failed, and no error text is
			// shown beyond the log.
			handler.cancel();
		}
	}
}
