/*
 * Shows a non-cancelable ProgressDialog with a custom layout whose image spins. onCreate inflates
 * the layout and starts the animation, and show restarts the animation each time the dialog
 * reappears.
 */
package com.mitatix.utils.diy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dd.finance.R;

/**
 * 自定义圆形进度条
 */
public class LoadingDialog extends ProgressDialog {
	private Context ctx;
	ImageView iv_circle;
		
	public LoadingDialog(Context context) {
		super(context);
		this.ctx = context;
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		this.ctx = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yck_diy_dialog_loading);
		iv_circle = (ImageView)findViewById(R.id.iv_circle);
		// 动画
		iv_circle.startAnimation(AnimationUtils.loadAnimation(ctx,
	        	R.anim.yck_recharge_wait));
		setCancelable(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch, so taps never reach the dialog's default touch
		// handling.
		return true;
	}

	@Override
	public void show() {
		// super.show runs onCreate on first display, so iv_circle is set before the restart below
		// uses it.
		super.show();
		// 重新开始动画
		iv_circle.clearAnimation();
		iv_circle.startAnimation(AnimationUtils.loadAnimation(ctx,
        	R.anim.yck_recharge_wait));
	}
	
}
