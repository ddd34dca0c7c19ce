/*
 * Runs a two-step lock-pattern setup: the first pattern of at least four cells is kept, lit up on
 * a 3x3 preview grid, and must then be drawn again. A matching second pattern is saved through the
 * application's lock pattern utilities and the screen closes. All input arrives through the
 * pattern listener, which also writes each prompt to the header text. After a rejected or first
 * pattern, input is disabled and the drawing is cleared after a delay, and any pending clear is
 * cancelled when a new stroke starts. mChosenPattern is the only state carried between attempts.
 */
package com.dd.finance.account.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.mitatix.utils.diy.MyToastHelper;
import com.mitatix.utils.diy.lockpattern.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改或重置手势密码
 */
public class GesturePassUpdateActivity extends Activity {

	protected TextView mHeaderText;
	private LockPatternView mLockPatternView;
	/**
	 * Indexed [row][column], matching Cell.getRow() and getColumn(), so each drawn cell maps
	 * straight onto one preview dot.
	 */
	private View[][] mPreviewViews = new View[3][3];

	/**
	 * Stays null until the first pattern of four or more cells is accepted; nothing here resets
	 * it, so after a mismatch the second drawing is still compared with that same first pattern.
	 */
	protected List<LockPatternView.Cell> mChosenPattern = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gesturepassword_create);

		mHeaderText = (TextView) findViewById(R.id.gesturepwd_create_text);
		mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		mHeaderText.setText("为了保护您的账户安全,请输入手势密码");
		initPreviewViews();
	}

	// 初始化预览点的效果
	private void initPreviewViews() {
		mPreviewViews = new View[3][3];
		// Preview ids run in row-major order: id n goes to [n / 3][n % 3], e.g. preview_5 goes to
		// [1][2].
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

	// 更新预览点的效果
	private void updatePreviewViews() {
		// Only sets the highlighted background and never restores dots; it runs once, right after
		// the first pattern is stored.
		if (mChosenPattern != null) {
			for (LockPatternView.Cell cell : mChosenPattern) {
				mPreviewViews[cell.getRow()][cell.getColumn()].setBackgroundResource(R.drawable.yck_gesturepwd_dot_forcus);
			}
		}
	}

	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternView.enableInput(); // re-enabled once the pattern has been shown for a while
		}
	};

	/**
	 * Removing the pending callback before posting keeps only one clear queued, so the 1500 ms
	 * delay restarts on each rejection; input stays off until the runnable clears the view and
	 * re-enables it.
	 */
	private void postClearPatternRunnable() {
		mLockPatternView.disableInput();
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		mLockPatternView.postDelayed(mClearPatternRunnable, 1500);
	}

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {
		public void onPatternStart() {
			// Cancels a queued clear so a new stroke is not wiped while it is still being drawn.
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
			patternInProgress();
		}

		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mClearPatternRunnable);
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern != null) {

				// A three-cell pattern is rejected here whichever step is active, and
				// mChosenPattern keeps its value.
				if (pattern.size() < 4) {
					mHeaderText.setText("最少连接4个点,请重新输入");
					postClearPatternRunnable();
				} else {
					if (mChosenPattern == null) {
						// Copies the cells into a list of its own, so the stored first pattern
						// does not depend on the list passed to the listener.
						mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
						mHeaderText.setText("请再次输入手势密码");
						postClearPatternRunnable();
						updatePreviewViews();
					} else if (mChosenPattern.equals(pattern)) {
						showToast("密码设置成功");
						MyApplication.getInstance().getLockPatternUtils().saveLockPattern(mChosenPattern);
						finish();
					} else {
						mHeaderText.setText("两次手势密码不一致");
						postClearPatternRunnable();
					}
				}
			}
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

		}

		private void patternInProgress() {
			mHeaderText.setText("完成后松开手指");
		}
	};

	private void showToast(String mess) {
		MyToastHelper toast = MyToastHelper.makeText(GesturePassUpdateActivity.this, mess, 4000);
		toast.setAnimation(R.style.toast_anim);
		toast.show();
	}
}
