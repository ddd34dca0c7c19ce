/*
 * Shows a flat, display-only list of monthly repayment bills. Rows are reused through a ViewHolder
 * stored in each view's tag. setData must be called before getCount, and remove edits that same
 * list without refreshing. No click handling is attached, so the repay text only changes its label
 * and enabled state.
 */
package com.dd.finance.borrow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dd.finance.R;
import com.dd.finance.borrow.bean.BorrowOneRepaymentBean;

import java.util.ArrayList;

public class BorrowOneRepaymentListAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	public BorrowOneRepaymentListAdapter(Context context) {
		ctx = context;
		inflater = LayoutInflater.from(ctx);
	}

	private static final String TAG = BorrowOneRepaymentListAdapter.class.getSimpleName();
	/**
	 * Null until setData is called.
	 */
	private ArrayList<BorrowOneRepaymentBean> list;
	public void setData(ArrayList<BorrowOneRepaymentBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public BorrowOneRepaymentBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void remove(int index) {
		list.remove(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Child views are looked up once, when the row is inflated; recycled rows get them back
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.borrow_onerepayment_list_item, null);
			holder = new ViewHolder();
			holder.monthlyBillTv = (TextView) convertView
					.findViewById(R.id.monthlyBillTv);
			holder.billAmountTv = (TextView) convertView
					.findViewById(R.id.billAmountTv);
			holder.repaymentDateTv = (TextView) convertView
					.findViewById(R.id.repaymentDateTv);
			holder.repayTv = (TextView) convertView.findViewById(R.id.repayTv);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		//更新界面列表数据
		BorrowOneRepaymentBean bill = getItem(position);
		
		holder.monthlyBillTv.setText(bill.getMonth_date());
		holder.billAmountTv.setText("￥:" + bill.getAmount());
		holder.repaymentDateTv.setText(bill.getPayment_date());
		
		// A0 or A1 shows the one-click repay label, enabled; every other status shows the
		// already-repaid label, disabled. Both branches run on every bind, so recycled rows never
		// keep stale state.
		if (bill.getStatus().equals("A0") || bill.getStatus().equals("A1")) {
			holder.repayTv.setText("一键还款");
			holder.repayTv.setEnabled(true);
		} else {
			holder.repayTv.setText("已经还款");
			holder.repayTv.setEnabled(false);
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		
		public TextView monthlyBillTv;
		public TextView billAmountTv;
		public TextView repaymentDateTv;
		public TextView repayTv;

	}
}
