/*
 * Unlocks the app with the saved gesture. A drawing that checkPattern accepts starts an automatic
 * login, which sends the stored username, stored password and device MAC through RequestNet. A
 * successful response is written to preferences and leads to MainActivity. Wrong drawings of 4 or
 * more cells count toward a limit of three; on the third, the app logs out, clears the gesture,
 * turns gesture unlock off and opens LoginActivity, and a 30-second lockout countdown is posted as
 * well. A broadcast receiver registered in onCreate exits when the screen turns off or the home
 * key is pressed. onDestroy removes the receiver, the dialog and the timers.
 */
package com.dd.finance.account.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.MainActivity;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.dd.finance.account.bean.User;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.LoadingDialog;
import com.mitatix.utils.diy.MyToastHelper;
import com.mitatix.utils.diy.lockpattern.LockPatternView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.JSONAnalysis;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.DeviceUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.MySharedPreferences;
import com.mitatix.utils.tools.RegExpValidatorUtils;
import com.mitatix.utils.tools.Tools;

import java.util.List;

import org.json.JSONObject;

public class GesturePassUnlockActivity extends Activity {
	private static final String TAG = GesturePassUnlockActivity.class
			.getSimpleName();
	MySharedPreferences prefs;
	private TextView mHeadTextView;
	private TextView mErrorTextView;
	private LockPatternView mLockPatternView;
	private TextView mForgetTextView;
	private TextView mOtherTextView;
	/**
	 * Counts only wrong drawings of at least 4 cells. It is reset to zero only in the lockout
	 * countdown's onFinish.
	 */
	private int mFailedPatternAttemptsSinceLastTimeout = 0;
	private CountDownTimer mCountdownTimer = null;
	/**
	 * Used only to post attemptLockout, so that onDestroy can remove that runnable.
	 */
	private Handler mHandler = new Handler();
	/**
	 * This clear does not touch input enabling, unlike the one on the create screen; the lockout
	 * handles locking through setEnabled.
	 */
	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_unlock);
		prefs = new MySharedPreferences(this);
		net = new RequestNet(this);
		mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		mErrorTextView = (TextView) findViewById(R.id.gesturepwd_unlock_error_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
		mLockPatternView.setOnPatternListener(mUnlockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);
		mForgetTextView = (TextView) findViewById(R.id.gesturepwd_unlock_forget);
		mForgetTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GesturePassUnlockActivity.this,
						LoginActivity.class));
				finish();
			}
		});
		mOtherTextView = (TextView) findViewById(R.id.gesturepwd_unlock_other);
		mOtherTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(GesturePassUnlockActivity.this,
						LoginActivity.class));
				finish();
			}
		});

		// The rule-formatted mobile number is split on spaces. The header shows the first and
		// third pieces with "****" in place of the middle one.
		String spacedMobile = RegExpValidatorUtils.getRuleText(prefs.getMobile());
		String[] mobileParts = spacedMobile.split(" ");
		mHeadTextView.setText(mobileParts[0]+" **** "+mobileParts[2]);
		registerBroadcastReciver();
	}

	private void setErrorTips(String msg, int color) {
		mErrorTextView.setText(msg);
		mErrorTextView.setTextColor(color);
		// An empty message hides the view with INVISIBLE rather than GONE, so the layout keeps its
		// space and does not shift.
		if (TextUtils.isEmpty(msg)) {
			mErrorTextView.setVisibility(View.INVISIBLE);
		} else {
			mErrorTextView.setVisibility(View.VISIBLE);
		}
	}

	protected LockPatternView.OnPatternListener mUnlockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (null != pattern) {
				if (MyApplication.getInstance().getLockPatternUtils()
						.checkPattern(pattern)) {
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
					// The correct-state display is cleared 2000 ms later, while the login request
					// runs in parallel.
					mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
					// 手势正确，自动登录
					defaultLogin();
				} else {
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					// Drawings shorter than 4 cells show the length tip and are never counted as
					// failed attempts.
					if (pattern.size() >= 4) {
						mFailedPatternAttemptsSinceLastTimeout++;
						// Example: the first counted failure gives 3 - 1 = 2 retries and shows
						// that number, and the second shows 1. The third reaches 0 and takes the
						// reset path. Any later failure gives a negative value, which shows no tip
						// at all.
						int retry = 3 - mFailedPatternAttemptsSinceLastTimeout;
						if (retry >= 0) {
							if (retry == 0) {
								showToast("您已3次输错密码，请登录后重新设置手势密码");
								// The reset happens in this order: the preferences logout,
								// clearLock, gesture unlock turned off, and then a simulated click
								// on the forget view, which opens LoginActivity and finishes this
								// screen.
								prefs.exitSys();
								// 重置
								MyApplication.getInstance().getLockPatternUtils().clearLock();
								prefs.setIsOpenGesture(false);
								mForgetTextView.performClick();
							} else {
								setErrorTips("密码错误，还可以再输入" + retry + "次",
										Color.RED);
							}
						}
					} else {
						setErrorTips("输入长度不够，请重试", Color.RED);
					}
					// Once the count reaches 3, the lockout is posted after 2000 ms instead of the
					// plain clear.
					if (mFailedPatternAttemptsSinceLastTimeout >= 3) {
						mHandler.postDelayed(attemptLockout, 2000);
					} else {
						mLockPatternView.postDelayed(mClearPatternRunnable,
								2000);
					}
				}
			}
		}

		private void patternInProgress() {
		}
	};

	Runnable attemptLockout = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.setEnabled(false);

			// The countdown runs for 30001 ms and ticks every 1000 ms; the grid stays disabled
			// until onFinish.
			mCountdownTimer = new CountDownTimer(30001L, 1000L) {
                
				@Override
				public void onTick(long millisUntilFinished) {
					// Example: a tick with 30001 ms left shows 30 - 1 = 29 seconds. A tick with
					// 1500 ms left gives 1 - 1 = 0, so it shows the white prompt instead of a
					// countdown.
					int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
					if (secondsRemaining > 0) {
						setErrorTips(secondsRemaining + " 秒后重试", Color.RED);
					} else {
						setErrorTips("请输入手势密码", Color.WHITE);
					}

				}

				@Override
				public void onFinish() {
					mLockPatternView.setEnabled(true);
					// Resetting the counter here is what allows a fresh set of three attempts
					// after the lockout.
					mFailedPatternAttemptsSinceLastTimeout = 0;
				}
			}.start();
		}
	};

	/**
	 * The loading dialog shown here is closed by both the success listener and the error listener.
	 */
	private void defaultLogin() {
		String mac = DeviceUtils.getLocalMacAddress(GesturePassUnlockActivity.this);
		showLoadingDialog();
		net.login(prefs.getUsername(), prefs.getPassword(), mac,
				sLoginListener, errorListener);
	}

	private void loginSuccess() {
		MyLog.e(TAG, "loginSuccess");
		MyBroadcast.sendLoginSuccessBroadcast(this);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	Response.Listener<JSONObject> sLoginListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonObject) {
			closeLoadingDialog();
			try {
				if (jsonObject == null) {
					showToast("服务器未返回数据.");
				} else {
					// A missing "result" field becomes "-1", which takes the error branch below; a
					// missing "message" field becomes an empty string.
					String rs = jsonObject.isNull("result") ? "-1"
							: jsonObject.getString("result");
					String mes = jsonObject.isNull("message") ? ""
							: jsonObject.getString("message");
					int result = Tools.convertStringToInt(rs);
					if (result < 0) {
						// An empty server message falls back to the generic system-error text.
						setErrorTips(mes.equals("") ? "系统错误" : mes, Color.RED);
					} else {
						if (!TextUtils.isEmpty(mes)) {
							showToast(mes);
						}

						// When "CreditLineAuth" is absent it defaults to "0"; that value is then
						// stored in preferences.
						String CreditLineAuth = jsonObject
								.isNull("CreditLineAuth") ? "0" : jsonObject
								.getString("CreditLineAuth");
						String RefusalReason = jsonObject
								.isNull("RefusalReason") ? "" : jsonObject
								.getString("RefusalReason");
						String AuthIdentity = jsonObject.isNull("AuthIdentity") ? ""
								: jsonObject.getString("AuthIdentity");
						String BindCard = jsonObject.isNull("BindCard") ? ""
								: jsonObject.getString("BindCard");

						JSONObject userJson = jsonObject.isNull("User") ? null
								: jsonObject.getJSONObject("User");

						// The user's id, username and mobile number are saved before loginSuccess,
						// so the screens started next read the updated values.
						User user = JSONAnalysis.analysisUser(userJson);
						prefs.setUserID(user.getId());
						prefs.setUsername(user.getUsername());
						prefs.setMobile(user.getMobilePhoneNumber());
						prefs.setCreditLineAuth(CreditLineAuth);
						loginSuccess();
					}
				}

			} catch (Exception e) {
				// Any exception from reading the JSON or the user data ends here and shows only
				// the generic error tip; login does not proceed.
				e.printStackTrace();
				setErrorTips("系统错误", Color.RED);
			}
		}

	};
	Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();

			String errorState = VolleyErrorHelper.getMessage(error);
			// The message key from VolleyErrorHelper is looked up in the HttpState map to get the
			// text shown in the toast.
			String errorMsg = HttpState.getHttpStateMap().get(
					errorState);
			MyLog.e(TAG, "state:" + errorState + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};

	/** 广播接收者 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only screen-off, and a system-dialog close whose reason is "homekey", lead to
			// exit(); the other actions are only logged.
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				MyLog.e(TAG, "ACTION_SCREEN_ON");
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				MyLog.e(TAG, "ACTION_SCREEN_OFF");
				exit();
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				MyLog.e(TAG, "ACTION_USER_PRESENT");
			} else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS
					.equals(intent.getAction())) {
				MyLog.e(TAG, "ACTION_CLOSE_SYSTEM_DIALOGS");
				String reason = intent.getStringExtra("reason");
				MyLog.e(TAG, "reason=" + reason);
				if (reason != null) {
					if (reason.equals("homekey")) {
						exit();
					}
				}
			}
		}
	};

	LoadingDialog loadDialog = null;

	private void showLoadingDialog() {

		// The dialog is created on first use and reused for every later login attempt.
		if (loadDialog == null) {
			loadDialog = new LoadingDialog(this);
		}

		loadDialog.show();
	}

	private void closeLoadingDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}

	private void registerBroadcastReciver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(myReceiver, intentFilter);
	}

	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// Unregistering a receiver that is not registered throws, so the exception is swallowed to
		// keep onDestroy from failing.
		try {
			unregisterReceiver(myReceiver);
		} catch (Exception e) {
		}
	}

	protected RequestNet net;

	private void showToast(String msg) {
		MyToastHelper
				.makeText(GesturePassUnlockActivity.this, msg,
						4000).setAnimation(R.style.toast_anim)
				.show();
	}

	private long exitTime = 0;
	private void exit() {
		MyLog.e(TAG, "exit");
		MyApplication.myApp.exitActManager();
		finish();
	}

	/**
	 * Uses the same double-back rule as the create screen: a second press within 2000 ms of the
	 * first exits.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					showToast("再按一次退出程序");
					exitTime = System.currentTimeMillis();
				} else {
					exit();
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		// Cleanup happens before super.onDestroy, so no pending lockout, countdown tick or
		// broadcast reaches the views after destruction.
		closeLoadingDialog();
		unRegisterBroadcastReciver();
		mHandler.removeCallbacks(attemptLockout);
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
		super.onDestroy();
	}
}
