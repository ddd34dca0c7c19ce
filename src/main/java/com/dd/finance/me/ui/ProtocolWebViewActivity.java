package com.dd.finance.me.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.net.RequestNet;

/**
 * 协议页面: extra "agreement" 为 registration / upLimit / loanConfirm / rateDescription,
 * 加载服务器的 page/<agreement>
 */
public class ProtocolWebViewActivity extends BaseActivity {

	Button backBtn;
	TextView titleTv;
	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview);
		super.onCreate(savedInstanceState);
		String agreement = getIntent().getStringExtra("agreement");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText(getAgreementTitle(agreement));
		webView = (WebView) findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showLoadingDialog();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				closeLoadingDialog();
				super.onPageFinished(view, url);
			}
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
		});
		webView.loadUrl(RequestNet.getServer() + "page/" + agreement);
	}

	private String getAgreementTitle(String agreement) {
		if ("registration".equals(agreement)) {
			return "注册协议";
		} else if ("upLimit".equals(agreement)) {
			return "用户协议";
		} else if ("loanConfirm".equals(agreement)) {
			return "借款服务协议";
		} else if ("rateDescription".equals(agreement)) {
			return "费率说明";
		}
		return "";
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
