/*
 * Abstract dialog base whose subclasses supply their view through initView, which onCreate then
 * installs. Setup applies the view, makes a rootLayout hide the keyboard on click, and uses one
 * flag for both outside-touch and back-key cancelling. It then sets optional window animations,
 * the gravity, a 0.5 dim and a width equal to the display width.
 */
package com.mitatix.utils.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.dd.finance.R;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.MySharedPreferences;

public abstract class BaseDialog extends Dialog implements View.OnClickListener{
	private int animation, gravity;
	private boolean isTouchCancle = true;
	private LinearLayout mainLayout;
	protected Context context;
	protected RequestNet net;
	protected MySharedPreferences prefs;

	public BaseDialog(Context context, int dialogStyle, int anim, int gravity, boolean isTouchCancle){
		super(context, dialogStyle);
		this.context = context;
		this.animation = anim;
		this.gravity = gravity;
		this.isTouchCancle = isTouchCancle;
		prefs = new MySharedPreferences(context);
		net = new RequestNet(context);
	}

	protected abstract View initView();

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		View view = initView();
		setDialogParam(view);
	}

	private void setDialogParam(View view){
		this.setContentView(view);
		setBackgroundLayout(view);
		this.setCanceledOnTouchOutside(isTouchCancle);
		this.setCancelable(isTouchCancle);
		Window dialogWindow = this.getWindow();
		// An animation of -1 means the window keeps its default animations.
		if(-1 != animation){
			dialogWindow.setWindowAnimations(animation);
		}
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(gravity);
		lp.dimAmount = 0.5f; // 背景变暗幅度
		// The width is the display width in pixels, so the dialog spans the full screen width
		// whatever its style says.
		lp.width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		dialogWindow.setAttributes(lp);
		// Dialog keeps a single cancel listener, so any one a caller set before the dialog is
		// first created is replaced here.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BaseDialog.this.dismiss();
			}
		});
	}

	private void setBackgroundLayout(View view){
		// 点击根布局关闭软键盘
		mainLayout = (LinearLayout) view.findViewById(R.id.rootLayout);
		// The rootLayout view is optional; if present, it must be a LinearLayout or the cast above
		// throws.
		if(null != mainLayout){
			mainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			});
		}
	}
}
