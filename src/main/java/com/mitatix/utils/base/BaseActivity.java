/*
 * Base screen that registers itself with the application's activity manager and caches the display
 * size. It also creates shared preferences, a Handler and a RequestNet instance for subclasses.
 * Touching the root layout hides the soft keyboard. filterClick gates clicks on double-click and
 * network checks. A single loading dialog is created lazily and closed on destroy, and onResume
 * records this screen as the application's top activity.
 */
package com.mitatix.utils.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.mitatix.utils.diy.LoadingDialog;
import com.mitatix.utils.diy.MyToastHelper;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.ContinuationClickUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.MySharedPreferences;

public class BaseActivity extends Activity implements View.OnClickListener{
	private static final String TAG = BaseActivity.class.getSimpleName();
	public int width = 0, height = 0;
	public MySharedPreferences prefs;
	public RequestNet net;
	public Handler handler;
	LoadingDialog loadDialog = null;
	private View rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		MyApplication.myApp.addActManager(this);
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		height = this.getWindowManager().getDefaultDisplay().getHeight();

		prefs = new MySharedPreferences(this);
		handler = new Handler();
		net = new RequestNet(this);
		
		// A view with id rootLayout must already be in the content view here; a null result would
		// throw on the next line.
		rootLayout = findViewById(R.id.rootLayout);
		rootLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean keyboardHidden = false;
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					keyboardHidden = imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
				// The touch is consumed only when a keyboard was actually hidden; otherwise the
				// event keeps going to the views.
				return  keyboardHidden;
			}
		});
	}

	@Override
	public void onClick(View v){

	}

	/**
	 * 点击过滤
	 * @param v
	 * @return true 可操作
	 */
	public boolean filterClick(View v) {
		// Returns true only when the click is not a fast repeat and the network is connected. A
		// fast repeat returns false silently, while no network also shows a toast; the keyboard is
		// hidden in every case.
		boolean flag = false;
		AndroidTools.keyBoxGone(this, v);
		if (!ContinuationClickUtils.isFastDoubleClick()) {
			if (!AndroidTools.isNetworkConnected(this)) {
				showToast("网络好像不给力");
			}else{
				MyLog.e(TAG, "filterClick===================================");
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 显示加载
	 */
	public void showLoadingDialog(){
		// The dialog is built once and reused. Because it is not cancelable, the cancel listener
		// runs only on a programmatic cancel. It then cancels requests tagged with BaseActivity's
		// TAG, the same tag for every subclass.
		if(loadDialog == null){
			loadDialog = new LoadingDialog(this);
			loadDialog.setCancelable(false);
			loadDialog.setInverseBackgroundForced(false);
			loadDialog.setCanceledOnTouchOutside(false);
			loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog){
					dialog.dismiss();
					MyApplication.getInstance().cancelPendingRequests(TAG);
				}
			});
		}
		loadDialog.show();
	}

	/**
	 * 关闭加载
	 */
	public void closeLoadingDialog(){
		if(loadDialog != null){
			loadDialog.dismiss();
		}
	}

	/**
	 * 消息提示
	 */
	public void showToast(String str){
		MyToastHelper.makeText(this, str, 4000)
				.setAnimation(R.style.toast_anim)
				.show();
	}

	@Override
	public void onStart(){
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume(){
		MyLog.e(TAG, "onResume");
		super.onResume();
		// Set after super.onResume so the application sees this activity as current once it is
		// resumed.
		MyApplication.topActivity = this;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause(){
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop(){
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		MyLog.e(TAG, "onDestroy");
		// Dismissing before destruction keeps a showing dialog from leaking its window.
		closeLoadingDialog();
		super.onDestroy();
	}
}
