/*
 * Runs a two-step gesture setup: the user draws a pattern of at least 4 cells, then draws it again
 * to confirm. The first accepted drawing is kept in mChosenPattern and lit up on a 3x3 preview
 * grid. Any rejected drawing posts a delayed clear that also locks input for 1500 ms. When both
 * drawings match, the pattern is saved through the application's lock pattern utils and the screen
 * moves on to the next activity.
 */
package com.dd.finance.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dd.finance.MainActivity;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.mitatix.utils.diy.MyToastHelper;
import com.mitatix.utils.diy.lockpattern.LockPatternView;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.MySharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GesturePassCreateActivity extends Activity {
	private static final String TAG = GesturePassCreateActivity.class
			.getSimpleName();
	MySharedPreferences prefs;
	protected TextView mHeaderText;
	private LockPatternView mLockPatternView;
	/**
	 * Indexed [row][column], so Cell.getRow() and Cell.getColumn() address the preview grid
	 * directly; initPreviewViews fills it with the nine preview views.
	 */
	private View[][] mPreviewViews = new View[3][3];
	/**
	 * Stays null until the first drawing of 4 or more cells is accepted; whether it is null
	 * decides if the next drawing counts as the first entry or as the confirmation.
	 */
	protected List<LockPatternView.Cell> mChosenPattern = null;

	/**
	 * Undoes what postClearPatternRunnable did: it clears the drawing and re-enables the input it
	 * disabled. Without enableInput the grid would stay locked after any rejected drawing.
	 */
	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.enableInput();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_create);
		prefs = new MySharedPreferences(this);
		mHeaderText = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		mHeaderText.setText("为了保护您的账户安全,请输入手势密码");
		initPreviewViews();
	}

	private void initPreviewViews() {
		mPreviewViews = new View[3][3];
		mPreviewViews[0][0] = findViewById(R.id.gesturepwd_setting_preview_0);
		mPreviewViews[0][1] = findViewById(R.id.gesturepwd_setting_preview_1);
		mPreviewViews[0][2] = findViewById(R.id.gesturepwd_setting_preview_2);
		mPreviewViews[1][0] = findViewById(R.id.gesturepwd_setting_preview_3);
		mPreviewViews[1][1] = findViewById(R.id.gesturepwd_setting_preview_4);
		mPreviewViews[1][2] = findViewById(R.id.gesturepwd_setting_preview_5);
		mPreviewViews[2][0] = findViewById(R.id.gesturepwd_setting_preview_6);
		mPreviewViews[2][1] = findViewById(R.id.gesturepwd_setting_preview_7);
		mPreviewViews[2][2] = findViewById(R.id.gesturepwd_setting_preview_8);
	}

	/**
	 * Only ever sets the focused background and never resets it, so the grid keeps showing the
	 * first chosen pattern through every later confirmation attempt.
	 */
	private void updatePreviewViews() {
		if (mChosenPattern != null) {
			for (LockPatternView.Cell cell : mChosenPattern) {
				mPreviewViews[cell.getRow()][cell.getColumn()]
						.setBackgroundResource(R.drawable.yck_gesturepwd_dot_forcus);
			}
		}
	}

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			// A new stroke cancels any pending delayed clear, so an old timer cannot wipe a
			// drawing that is in progress.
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
				// A short drawing, for example 3 cells, is rejected before mChosenPattern is
				// touched, so it can never become the first entry.
				if (pattern.size() < 4) {
					mHeaderText.setText("最少连接4个点,请重新输入");
					postClearPatternRunnable();
				} else {
					if (mChosenPattern == null) {
						// Stored as a separate ArrayList, so the kept pattern does not share the
						// list instance handed over by the view.
						mChosenPattern = new ArrayList<LockPatternView.Cell>(
								pattern);
						mHeaderText.setText("请再次输入手势密码");
						postClearPatternRunnable();
						updatePreviewViews();
					} else {
						// List.equals compares the cells in order, so the same cells drawn in
						// another order count as a mismatch. A mismatch keeps the first pattern,
						// and the user only has to repeat the confirmation.
						if (mChosenPattern.equals(pattern)) {
							showToast("密码设置成功");
							toNext();
						} else {
							mHeaderText.setText("两次手势密码不一致");
							postClearPatternRunnable();
						}
					}
				}
			}
		}

		private void patternInProgress() {

			mHeaderText.setText("完成后松开手指");
		}
	};

	/**
	 * Removing the callback before posting it leaves at most one pending clear. Input stays
	 * disabled until that clear runs 1500 ms later.
	 */
	private void postClearPatternRunnable() {
		mLockPatternView.disableInput();
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		mLockPatternView.postDelayed(mClearPatternRunnable, 1500);
	}

	private void toNext() {
		MyApplication.getInstance().getLockPatternUtils()
				.saveLockPattern(mChosenPattern);
		// The "toMain" extra picks the destination; when it is absent it defaults to false, which
		// leads to AccountSafeActivity. CLEAR_TOP with SINGLE_TOP brings back an existing instance
		// of the target instead of stacking a new one.
		Intent intent = new Intent(this, getIntent().getBooleanExtra("toMain", false) ? MainActivity.class : AccountSafeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	private void showToast(String msg) {
		MyToastHelper
				.makeText(GesturePassCreateActivity.this, msg,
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
	 * The first back press shows a hint and records the time; a second press within 2000 ms calls
	 * exit(). For example, presses 1500 ms apart exit, while presses 2500 ms apart only show the
	 * hint again. Key repeats and key-up events for back are passed to super.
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
}
