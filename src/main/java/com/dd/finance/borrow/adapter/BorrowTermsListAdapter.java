/*
 * Adapter for a list of installment-count strings. Each row reuses the bank-name row layout and
 * writes its text into bankNameTv.
 */
package com.dd.finance.borrow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dd.finance.R;

import java.util.ArrayList;

/**
 * 分期数下拉列表,一行一个文字(行布局借用银行名称列表的行)
 */
public class BorrowTermsListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> list;

	public BorrowTermsListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(ArrayList<String> datas) {
		// Keeps the given list itself, not a copy; an attached list redraws only after the caller
		// calls notifyDataSetChanged.
		list = datas;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows show before setData.
		return list == null ? 0 : list.size();
	}

	@Override
	public String getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled row is passed in.
			convertView = inflater.inflate(R.layout.me_bank_code_list_item, parent, false);
		}
		TextView termsTv = (TextView) convertView.findViewById(R.id.bankNameTv);
		termsTv.setText(getItem(position));
		return convertView;
	}
}
