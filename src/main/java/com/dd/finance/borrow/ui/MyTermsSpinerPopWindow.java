/*
 * Shows a drop-down popup that lists the strings it is given and reports which one the user taps.
 * The constructor stores the context, list and listener before calling init, so init can use them.
 * init inflates the layout and hands the list to BorrowTermsListAdapter. A tap closes the popup,
 * then passes the adapter's item at that position to the listener.
 */
package com.dd.finance.borrow.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dd.finance.R;
import com.dd.finance.borrow.adapter.BorrowTermsListAdapter;

import java.util.ArrayList;

/**
 * 下拉PopupMenu
 */
public class MyTermsSpinerPopWindow extends PopupWindow {
	private Context mContext;
	private ListView mListView;
	private ArrayList<String> datas;
	private OnListViewItemClickListener mItemClickListener;
	private BorrowTermsListAdapter mAdapter;

	public MyTermsSpinerPopWindow(Context context,
			ArrayList<String> list, OnListViewItemClickListener l) {
		super(context);
		mContext = context;
		datas = list;
		mItemClickListener = l;
		init();
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.yck_diy_pop_listview, null);
		setContentView(view);
		// The popup is sized to its content and made focusable so it takes input while shown, and
		// it sits on a fully transparent background drawable.
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);

		ColorDrawable dw = new ColorDrawable(0x0);
		setBackgroundDrawable(dw);

		mListView = (ListView) view.findViewById(R.id.listView);

		mAdapter = new BorrowTermsListAdapter(mContext);
		mAdapter.setData(datas);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismiss();
				// The listener may be null, and then a tap only dismisses the popup.
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(mAdapter.getItem(position));
				}
			}

		});
	}

	public interface OnListViewItemClickListener {
		public void onItemClick(String str);
	}
}
