package com.mitatix.utils.diy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.finance.R;
import com.mitatix.utils.tools.MyLog;

/**
 * 自定义样式的Toast（基于系统Toast，Android 8以上不能用TYPE_TOAST窗口）
 */
public class MyToastHelper {
	private static final String TAG = MyToastHelper.class.getSimpleName();
	private Toast toast;

	private MyToastHelper(Context context, String text, int ms) {
		String str = text == null ? "" : text;
		toast = Toast.makeText(context, str, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		View view = LayoutInflater.from(context).inflate(R.layout.yck_diy_toast, null);
		((TextView) view.findViewById(R.id.myToastText)).setText(str);
		toast.setView(view);
	}

	/**
	 * @param ms 显示时长，超过2秒按长时间显示
	 */
	public static MyToastHelper makeText(Context context, String text, int ms) {
		return new MyToastHelper(context, text, ms);
	}

	/**
	 * 设置进出动画样式
	 */
	public MyToastHelper setAnimation(int style) {
		// 窗口参数是系统隐藏接口，取不到时用默认动画
		try {
			toast.getWindowParams().windowAnimations = style;
		} catch (Throwable e) {
			MyLog.e(TAG, "setAnimation: " + e);
		}
		return this;
	}

	public void show() {
		toast.show();
	}
}
