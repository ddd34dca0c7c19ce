/*
 * Shows a flat list of bill-history entries, one row per BillHistoryBean. Recycled rows are reused
 * through a ViewHolder kept as each view's tag. setData must supply the list before getCount is
 * called. Each row's button hands its whole bean to the OnOnePaymentHistoryClickListener. remove
 * deletes by index from the same list and leaves refreshing to the caller.
 */
package com.dd.finance.borrow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dd.finance.R;
import com.dd.finance.borrow.bean.BillHistoryBean;

import java.util.ArrayList;

public class BorrowOneRepaymentHistoryListAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	/**
	 * May be null; clicks are then ignored.
	 */
	private OnOnePaymentHistoryClickListener onpayClickListener;
	
	public interface OnOnePaymentHistoryClickListener {
		public void onePayment(BillHistoryBean bean);
	}
	
	public BorrowOneRepaymentHistoryListAdapter(Context context, OnOnePaymentHistoryClickListener onpayClickListener) {
		ctx = context;
		inflater = LayoutInflater.from(ctx);
		this.onpayClickListener = onpayClickListener;
	}

	private static final String TAG = BorrowOneRepaymentHistoryListAdapter.class.getSimpleName();
	private ArrayList<BillHistoryBean> list;
	public void setData(ArrayList<BillHistoryBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public BillHistoryBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Throws for an out-of-range index, and the list view is not notified here.
	 */
	public void remove(int index) {
		list.remove(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a new row looks up its child views; a recycled row reads them back from the tag, so
		// setTag must stay in this branch.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.borrow_onerepayment_history_list_item, null);
			holder = new ViewHolder();
			
			holder.billStateTv = (TextView) convertView.findViewById(R.id.billStateTv);
			holder.billTenorTv = (TextView) convertView.findViewById(R.id.billTenorTv);
			holder.billAmountTv = (TextView) convertView.findViewById(R.id.billAmountTv);
			
			holder.billStartDateTv = (TextView) convertView.findViewById(R.id.billStartDateTv);
			holder.billPayDateTv = (TextView) convertView.findViewById(R.id.billPayDateTv);
			holder.repayBtn = (Button) convertView.findViewById(R.id.repayBtn);
			
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BillHistoryBean bill = getItem(position);
		holder.billStateTv.setText(bill.getStatusInfo());
		// The tenor is wrapped as the installment ordinal, and the amount gets a currency prefix.
		holder.billTenorTv.setText("第" + bill.getTenor() + "期");
		holder.billAmountTv.setText("￥:" + bill.getAmount());
		holder.billStartDateTv.setText(bill.getStartDate());
		holder.billPayDateTv.setText(bill.getPaymentDate());
		
		// Both branches set text and enabled state so a recycled row never keeps the previous
		// bill's state; A0 or A1 shows the pay-now label, enabled, and every other status shows
		// the repaid label, disabled.
		if (bill.getStatus().equals("A0") || bill.getStatus().equals("A1")) {
			holder.repayBtn.setText("立即还款");
			holder.repayBtn.setEnabled(true);
		} else {
			holder.repayBtn.setText("已经还款");
			holder.repayBtn.setEnabled(false);
		}
		
		// Rebinding the listener on each call makes it capture this position's bill rather than
		// the one the recycled row showed before.
		holder.repayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (onpayClickListener != null) {
					onpayClickListener.onePayment(bill);
				}
				
			}
		});
		return convertView;
	}
	
	private static class ViewHolder {
		public TextView billStateTv;
		public TextView billTenorTv;
		
		public TextView billAmountTv;
		public TextView billStartDateTv;
		public TextView billPayDateTv;
		public Button repayBtn;

	}
}
