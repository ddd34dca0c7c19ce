/*
 * Shows a list of MeBank items in a focusable popup sized to its content and hands the tapped bank
 * to a listener the caller supplies. The constructor saves the context, list and listener before
 * calling init, which reads them to inflate the list layout and fill a MeBankListAdapter. On a tap
 * the popup is dismissed first, then the adapter's item at that position goes to the listener.
 */
package com.dd.finance.me.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dd.finance.R;
import com.dd.finance.me.adapter.MeBankListAdapter;
import com.dd.finance.me.bean.MeBank;

import java.util.ArrayList;

public class MyBankSpinerPopWindow extends PopupWindow{

	private Context mContext;
	private ListView mListView;
	private MeBankListAdapter mAdapter;
	private ArrayList<MeBank> datas;
	private OnListViewItemClickListener mItemClickListener;

	public MyBankSpinerPopWindow(Context context, ArrayList<MeBank> list,OnListViewItemClickListener itemClickListener) {
		super(context);
		this.mContext = context;
		this.datas = list;
		this.mItemClickListener = itemClickListener;
		init();
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.yck_diy_pop_listview, null);
		setContentView(view);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focus together with a non-null transparent background makes the popup close on an
		// outside tap or a back press.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mListView = (ListView) view.findViewById(R.id.listView);
		mAdapter = new MeBankListAdapter(mContext);
		mAdapter.setData(datas);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				dismiss();
				// With a null listener, a tap just closes the popup.
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(mAdapter.getItem(position));
				}
			}
		});

	}

	/**
	 * Callback for the chosen bank; nested here, so it is distinct from
	 * MyBankCodeSpinerPopWindow's interface with the same name.
	 */
	public interface OnListViewItemClickListener{
		void onItemClick(MeBank item);
	}

}
