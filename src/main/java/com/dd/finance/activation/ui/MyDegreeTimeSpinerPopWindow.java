/*
 * A popup that shows a list filled by DegreeTimeListAdapter according to a type value, and reports
 * the chosen row's string to a caller-supplied listener. The constructor stores the context, type
 * and listener before calling init, because init reads mContext and degreeTimeType to build the
 * list. Tapping a row dismisses the popup first and then passes the adapter's item at that
 * position to the listener, if one was given.
 */
package com.dd.finance.activation.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dd.finance.R;
import com.dd.finance.activation.adapter.DegreeTimeListAdapter;

/**
 * 下拉列表PopupWindow
 * */
public class MyDegreeTimeSpinerPopWindow extends PopupWindow {
	private Context mContext;
	private ListView mListView;
	private OnListViewItemClickListener mItemClickListener;
	
	private DegreeTimeListAdapter mAdapter;
	/**
	 * Passed to the adapter's setData once, in init, so changing it after construction has no
	 * effect on the shown rows.
	 */
	int degreeTimeType = 0;
	

	public interface OnListViewItemClickListener {
		public void onItemClick(String year);
	}

	public MyDegreeTimeSpinerPopWindow(Context context, int type, OnListViewItemClickListener listener) {
		super(context);
		this.mContext = context;
		this.degreeTimeType = type;
		this.mItemClickListener = listener;

		// Must come after the field assignments above, since init reads mContext and
		// degreeTimeType.
		init();
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.yck_diy_pop_listview, null);

		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mListView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new DegreeTimeListAdapter(mContext);
		mAdapter.setData(degreeTimeType);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup closes even when no listener was given; the null check below only
				// guards the callback.
				MyDegreeTimeSpinerPopWindow.this.dismiss();
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(mAdapter.getItem(position));
				}
			}
		});
	}
}
