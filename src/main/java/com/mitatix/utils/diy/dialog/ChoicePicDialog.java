/*
 * Dialog that offers two choices, picking an existing picture or taking one with the camera, and
 * reports the choice to an OnChoiceItemClickListener as 0 or 1. initView inflates the layout and
 * routes both rows' clicks to onClick. onClick hides the keyboard, drops rapid repeat taps,
 * reports the choice and then dismisses.
 */
package com.mitatix.utils.diy.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dd.finance.R;
import com.mitatix.utils.base.BaseDialog;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.ContinuationClickUtils;
import com.mitatix.utils.tools.MyLog;

/**
 * 选择图片Dialog
 * 
 */
@SuppressWarnings("unused")
public class ChoicePicDialog extends BaseDialog {

	private final static String TAG = ChoicePicDialog.class.getSimpleName();

	TextView pic;
	TextView camera;
	
	/**
	 * May be null; a click then only dismisses the dialog.
	 */
	private ChoicePicDialog.OnChoiceItemClickListener mItemClickListener;

	public ChoicePicDialog(Context context, int theme, int animation,
			int gravity, boolean cancleable,
			ChoicePicDialog.OnChoiceItemClickListener listener) {
		super(context, theme, animation, gravity, cancleable);
		this.mItemClickListener = listener;
	}

	public interface OnChoiceItemClickListener {
		/**
		 * id is 0 for the picture row and 1 for the camera row.
		 */
		void choiceClick(int id);
	}

	@Override
	protected View initView() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_choice_picture, null);
		pic = (TextView) view.findViewById(R.id.pic);
		camera = (TextView) view.findViewById(R.id.camera);
		
		pic.setOnClickListener(this);
		camera.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		AndroidTools.keyBoxGone(context, v);
		// Repeat taps flagged by isFastDoubleClick neither report nor dismiss.
		if (!ContinuationClickUtils.isFastDoubleClick()) {
			if (v.getId() == R.id.pic) {
				if (mItemClickListener != null) {
					mItemClickListener.choiceClick(0);
				}
				dismiss();
			}else if (v.getId() == R.id.camera) {
				if (mItemClickListener != null) {
					mItemClickListener.choiceClick(1);
				}
				dismiss();
			}
		}
	}

	@Override
	public void show() {
		MyLog.e(TAG, "show");
		super.show();
	}

	@Override
	public void dismiss() {
		MyLog.e(TAG, "dismissSelf");
		// Hides the soft keyboard only when a view in the dialog has focus, because its window
		// token is needed.
		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					0);
		}
		super.dismiss();
	}

}
