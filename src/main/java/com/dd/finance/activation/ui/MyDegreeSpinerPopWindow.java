/*
 * Drop-down popup that lists the degree entries from Constants.getDegreeMap() and passes the
 * tapped row's whole map to the listener. It inflates its own list layout and sizes itself to its
 * content. After a pick it dismisses itself, then calls back.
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
import android.widget.SimpleAdapter;

import com.dd.finance.R;
import com.mitatix.utils.tools.Constants;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 学历下拉列表PopupWindow，每项为 Constants.getDegreeMap() 中的 {"key","val"}
 */
public class MyDegreeSpinerPopWindow extends PopupWindow {
	private Context mContext;
	private OnListViewItemClickListener mItemClickListener;
	/**
	 * Kept as a field so that a clicked position maps back to the same row the adapter displayed.
	 */
	private ArrayList<Hashtable<String, String>> degreeList;

	public interface OnListViewItemClickListener {
		public void onItemClick(Hashtable<String, String> ht);
	}

	public MyDegreeSpinerPopWindow(Context context, OnListViewItemClickListener listener) {
		super(context);
		this.mContext = context;
		this.mItemClickListener = listener;
		init();
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.yck_diy_pop_listview, null);
		this.setContentView(view);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the popup rather than the screen beneath it gets key events while it is
		// shown.
		this.setFocusable(true);
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		degreeList = Constants.getDegreeMap();
		ListView listView = (ListView) view.findViewById(R.id.listView);
		// 列表显示"val"
		listView.setAdapter(new SimpleAdapter(mContext, degreeList, android.R.layout.simple_list_item_1,
				new String[] { "val" }, new int[] { android.R.id.text1 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed first, so the listener runs with the popup already closed; with a null
				// listener the click just closes it.
				MyDegreeSpinerPopWindow.this.dismiss();
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(degreeList.get(position));
				}
			}
		});
	}
}
