package com.mitatix.utils.diy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.finance.R;

/**
 * 自定义提示框：标题、内容（文字或自定义View）、确定/取消按钮，未设置的部分隐藏；只由自己的按钮关闭
 */
public class MyAlertDialog extends Dialog {

	public MyAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * 用自定义View代替文字内容
		 */
		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public MyAlertDialog create() {
			MyAlertDialog dialog = new MyAlertDialog(context, R.style.mAlertDialog);
			dialog.setCancelable(false);
			View layout = LayoutInflater.from(context).inflate(R.layout.yck_diy_dialog_alter, null);
			dialog.setContentView(layout);

			setText((TextView) layout.findViewById(R.id.title), title);
			setText((TextView) layout.findViewById(R.id.message), message);
			if (contentView != null) {
				LinearLayout content = (LinearLayout) layout.findViewById(R.id.content);
				content.removeAllViews();
				content.addView(contentView);
			}
			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void setText(TextView tv, String text) {
			tv.setText(text);
			tv.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}

		// 点击时以(dialog, which)回调，未设置文字的按钮隐藏
		private void setButton(final MyAlertDialog dialog, Button btn, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			setText(btn, text);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
