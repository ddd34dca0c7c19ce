/*
 * A popup of nine tappable text views, each tied to one code from T0 to T8, that reports the
 * tapped code to a listener. init inflates the layout, sets size, focus and a fully transparent
 * background, finds the nine views and gives them all one shared click listener. That listener
 * dismisses the popup first, then maps the tapped view's id to its code and passes it on if a
 * listener was supplied.
 */
package com.dd.finance.bill.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dd.finance.R;

/**
 * 账单类型选择PopupWindow
 * */
public class BillPopWindow extends PopupWindow {
	private Context mContext;
	private OnPopItemClickListener mItemClickListener;
	/**
	 * Kept only to attach the click listener; they hold no other state.
	 */
	TextView t0, t1, t2, t3, t4, t5, t6, t7, t8;

	public interface OnPopItemClickListener {
		public void onPopItemClick(String code);
	}

	public BillPopWindow(Context context, OnPopItemClickListener listener) {
		super(context);
		this.mContext = context;
		this.mItemClickListener = listener;
		init();
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.bill_pop_window, null);

		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// Alpha 0 makes the popup's own background fully transparent, leaving the look to the
		// inflated layout.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		this.setBackgroundDrawable(dw);

		t0 = (TextView) view.findViewById(R.id.t0);
		t1 = (TextView) view.findViewById(R.id.t1);
		t2 = (TextView) view.findViewById(R.id.t2);
		t3 = (TextView) view.findViewById(R.id.t3);
		t4 = (TextView) view.findViewById(R.id.t4);
		t5 = (TextView) view.findViewById(R.id.t5);
		t6 = (TextView) view.findViewById(R.id.t6);
		t7 = (TextView) view.findViewById(R.id.t7);
		t8 = (TextView) view.findViewById(R.id.t8);
		
		// All nine views share one listener, which tells them apart by view id.
		t0.setOnClickListener(clickListener);
		t1.setOnClickListener(clickListener);
		t2.setOnClickListener(clickListener);
		t3.setOnClickListener(clickListener);
		t4.setOnClickListener(clickListener);
		t5.setOnClickListener(clickListener);
		t6.setOnClickListener(clickListener);
		t7.setOnClickListener(clickListener);
		t8.setOnClickListener(clickListener);
		
	}
	
	/**
	 * As an instance field initializer this runs before the constructor body, so it is already set
	 * when init attaches it.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The popup closes on any tap, even when no listener was supplied.
			BillPopWindow.this.dismiss();
			if (mItemClickListener != null) {
				// Each id maps to exactly one code; a view with any other id reports nothing.
				if(v.getId() == R.id.t0) mItemClickListener.onPopItemClick("T0");
				else if(v.getId() == R.id.t1)mItemClickListener.onPopItemClick("T1");
				else if(v.getId() == R.id.t2)mItemClickListener.onPopItemClick("T2");
				else if(v.getId() == R.id.t3)mItemClickListener.onPopItemClick("T3");
				else if(v.getId() == R.id.t4)mItemClickListener.onPopItemClick("T4");
				else if(v.getId() == R.id.t5)mItemClickListener.onPopItemClick("T5");
				else if(v.getId() == R.id.t6)mItemClickListener.onPopItemClick("T6");
				else if(v.getId() == R.id.t7)mItemClickListener.onPopItemClick("T7");
				else if(v.getId() == R.id.t8)mItemClickListener.onPopItemClick("T8");
			}
		}
	};
}
