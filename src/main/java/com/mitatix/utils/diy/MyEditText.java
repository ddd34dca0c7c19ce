/*
 * EditText that regroups typed input into space-separated blocks chosen by an integer rule, caps
 * its length per rule, and uses its right compound drawable as a clear button. The text watcher
 * strips spaces, regroups via getRuleText, rewrites the text when it differs, moves the cursor to
 * the end and broadcasts textChange. The clear button shows only while the field is focused and
 * non-empty. Until setRule is called, rule is 0 and text passes through ungrouped.
 */
package com.mitatix.utils.diy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.tools.MyLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyEditText extends EditText {

	private static final String TAG = MyEditText.class.getSimpleName();
	/******************* 内部属性 *******************/
	private Drawable mRightDrawable;

	private int rule;

	/**************************************************/

	/*****************构造 *******************/
	public MyEditText(Context context) {
		super(context);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**************************************************/

	/***************** 内部方法 *******************/
	private void init() {
		setLongClickable(false);
		cancelLongPress();
		// Index 2 is the right drawable. It is saved here because setClearDrawableVisible(false)
		// below removes it from the view, and this copy is what gets put back later.
		mRightDrawable = getCompoundDrawables()[2];
		setOnFocusChangeListener(new FocusChangeListenerImpl());
		addTextChangedListener(new TextWatcherImpl());
		setClearDrawableVisible(false);
	}

	// 清除内容
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// The hit area is the strip between the text area and the right padding. For example,
			// width 300, paddingRight 10 and totalPaddingRight 60 give 240 < x < 290. While the
			// drawable is hidden the two paddings are equal, so the range is empty and nothing
			// clears.
			boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight()))
					&& (event.getX() < (getWidth() - getPaddingRight()));
			if (isInnerWidth) {
				setText("");
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	// 设置规则
	public void setRule(int rule) {
		this.rule = rule;

		// 用于setFilters入口参数
		int max = 0;
		// max counts spaces too. Rule 1 allows 3+4+4 = 11 digits plus 2 spaces = 13. Any other
		// rule leaves max at 0, and the length filter then rejects all input.
		if (rule == 1) {
			max = 13;// 手机
		} else if (rule == 2) {
			max = 20;// 身份证（若是校验，则18）
		} else if (rule == 3) {
			max = 23;// 银行卡
		} else if (rule == 4) {
			max = 18;// 手机验证码
		} else if (rule == 5) {
			max = 23;// 银行卡-获取验证码
		} else if (rule == 6) {
			max = 20;// 银行卡
		} else if (rule == 7) {
			max = 22;// 银行卡
		} else if (rule == 8) {
			max = 23;// 银行卡
		} else if (rule == 9) {
			max = 22;// 银行卡
		} else if (rule == 10) {
			max = 7;// 抢购金额
		}
		// 最大输入长度（含空格）
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
	}

	// 获得规则内容
	public String getRuleText(String s) {
		String[] tmp = null;
		Pattern p = null;

		// 拆分字符串
		if (rule == 1) {
			// Each group takes its full width when enough characters remain, otherwise whatever is
			// left. So "13812345678" splits into 138, 1234 and 5678, and "13812" splits into 138,
			// 12 and an empty group. Input longer than the total fails matches and is returned as
			// is.
			p = Pattern.compile("(.{3}|.{0,3})(.{4}|.{0,4})(.{4}|.{0,4})");// 手机
		} else if (rule == 2) {
			p = Pattern.compile("(.{6}|.{0,6})(.{8}|.{0,8})(.{4}|.{0,4})");// 身份证
		} else if (rule == 3) {
			p = Pattern
					.compile("(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})");// 银行卡
		} else if (rule == 4) {
			p = Pattern
					.compile("(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{3}|.{0,3})");// 手机验证码
		} else if (rule == 5) {
			p = Pattern
					.compile("(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{3}|.{0,3})");// 银行卡-短信验证码
		} else if (rule == 6) {
			p = Pattern
					.compile("(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{5}|.{0,5})");// 银行卡
		} else if (rule == 7) {
			p = Pattern
					.compile("(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{2}|.{0,2})");// 银行卡
		} else if (rule == 8) {
			p = Pattern
					.compile("(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{3}|.{0,3})");// 银行卡
		} else if (rule == 9) {
			p = Pattern
					.compile("(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{4}|.{0,4})(.{2}|.{0,2})");// 银行卡
		} else if (rule == 10) {
			p = Pattern.compile("(.{3}|.{0,3})(.{3}|.{0,3})");// 抢购金额
		}
		if (p != null) {
			Matcher m = p.matcher(s);
			if (m.matches()) {
				int len = m.groupCount();
				tmp = new String[len];
				for (int i = 1; i <= len; i++) {
					tmp[i - 1] = m.group(i);
				}
			}
		}

		// 加空格
		if (tmp != null && tmp.length > 0) {
			String ret = "";
			for (int i = 0; i < tmp.length; i++) {
				// Empty groups are skipped so no double spaces appear, and the trim below drops
				// the final space, giving "138 12".
				if (!tmp[i].equals("")) {
					ret = ret + tmp[i] + " ";
				}
			}
			s = ret.trim();
		}

		return s;
	}

	protected void setClearDrawableVisible(boolean isVisible) {
		Drawable right = isVisible ? mRightDrawable : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	/**************************************************/

	/**************** 对外方法 **********************/

	// 摇一摇效果
	public void setShakeAnimation() {
		this.setAnimation(shakeAnimation(5));

	}

	// CycleTimes为摆依次从最左滑向最右再滑回最左的次数
	public Animation shakeAnimation(int CycleTimes) {
		// Shifts the view up to 10 px right and down. CycleInterpolator swings the offset between
		// -10 and +10, so 5 cycles over 1000 ms give one swing every 200 ms.
		Animation translateAnimation = new TranslateAnimation(0, 10, 0, 10);
		translateAnimation.setInterpolator(new CycleInterpolator(CycleTimes));
		translateAnimation.setDuration(1000);
		return translateAnimation;
	}

	private class FocusChangeListenerImpl implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				boolean isVisible = getText().toString().length() < 1 ? false
						: true;
				setClearDrawableVisible(isVisible);
			} else {
				setClearDrawableVisible(false);
			}
		}
	}

	private class TextWatcherImpl implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			MyLog.i(TAG, "afterTextChanged." + this);
			boolean isVisible = getText().toString().length() > 0;
			setClearDrawableVisible(isVisible);

			// Spaces are removed first so old separators don't count toward group widths. setText
			// below re-enters this method, which then finds the text already formatted and stops.
			String newStr = getRuleText(getText().toString().replaceAll(" ", ""));

			MyLog.i(TAG, "newStr=" + newStr);
			if (!getText().toString().equals(newStr)) {
				setText(newStr);
				MyLog.i(TAG, "getText().toString()="
						+ getText().toString().length());
				MyLog.i(TAG, "newStr=" + newStr.length());
			}
			// 设置光标在最后
			Editable e = getText();
			// The cursor is forced to the end, so an edit made mid-string moves the cursor there.
			Selection.setSelection(e, newStr.length());
			
			// 广播
			MyBroadcast.sendTextChangeBroadcast(getContext());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			MyLog.i(TAG, "beforeTextChanged.");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			MyLog.i(TAG, "onTextChanged.");

		}

	}

	/**************************************************/

}
