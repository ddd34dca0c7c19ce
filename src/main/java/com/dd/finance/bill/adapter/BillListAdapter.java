/*
 * Binds a list of BillListBean rows to bill_list_item views, reusing inflated views through a
 * ViewHolder kept in each view's tag. Each row shows a year-month header only when its month
 * differs from the previous row's, a category icon chosen from the status code, and a detail
 * section that is visible only for the row whose id equals currOpenItemID, so at most one id is
 * expanded at a time. setData keeps the caller's list by reference, so changes made to it by the
 * caller appear after notifyDataSetChanged, and setData must be called before the list is queried.
 */
package com.dd.finance.bill.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd.finance.R;
import com.dd.finance.bill.bean.BillListBean;
import com.mitatix.utils.tools.DateTool;

import java.util.ArrayList;

public class BillListAdapter extends BaseAdapter {
	private static final String TAG = BillListAdapter.class.getSimpleName();
	private Context ctx;
	private ArrayList<BillListBean> list;
	private LayoutInflater inflater;
	/**
	 * Starts empty; setCurrOpenItemID replaces it, and getView compares it against each bill id to
	 * decide which detail section to open.
	 */
	private String currOpenItemID = "";
	
	public BillListAdapter(Context ctx) {
		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * Stores the reference itself, so the caller and adapter share one list.
	 */
	public void setData(ArrayList<BillListBean> datas) {
		this.list = datas;
	}
	
	public void setCurrOpenItemID(String billID){
		currOpenItemID = billID;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public BillListBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, not the bill's own id.
		return position;
	}

	/**
	 * Removes from the shared list without notifying, so the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void remove(int position) {
		list.remove(position);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only when no recycled view is offered; otherwise the
		// cached holder is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bill_list_item, null);

			holder = new ViewHolder();
			holder.transactionDateTv = (TextView) convertView.findViewById(R.id.transactionDateTv);
			holder.typeImg = (ImageView) convertView.findViewById(R.id.typeImg);
			holder.transactionDescriptionTv = (TextView) convertView.findViewById(R.id.transactionDescriptionTv);
			holder.transactionAmountTv = (TextView) convertView.findViewById(R.id.transactionAmountTv);
			holder.transactionTimeTv = (TextView) convertView.findViewById(R.id.transactionTimeTv);
			holder.statusTv = (TextView) convertView.findViewById(R.id.statusTv);

			holder.billInfoLay = (LinearLayout) convertView.findViewById(R.id.billInfoLay);
			holder.itemReferenceNumberTv = (TextView) convertView.findViewById(R.id.itemReferenceNumberTv);
			holder.itemTargetAccountLay = (LinearLayout) convertView.findViewById(R.id.itemTargetAccountLay);
			holder.itemTargetAccountTv = (TextView) convertView.findViewById(R.id.itemTargetAccountTv);
			holder.itemTransactionDateTv = (TextView) convertView.findViewById(R.id.itemTransactionDateTv);
			holder.itemTransactionAmountTv = (TextView) convertView.findViewById(R.id.itemTransactionAmountTv);
			holder.itemTransactionDescriptionTv = (TextView) convertView.findViewById(R.id.itemTransactionDescriptionTv);
			holder.itemStatusTv = (TextView) convertView.findViewById(R.id.itemStatusTv);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BillListBean bill = getItem(position);

		// Row 0 compares against an empty string, so it always shows its header; a later row shows
		// one only when its year-month differs from the row above. Example: if rows 3 and 4 format
		// to the same year-month, row 4 hides its header.
		String preDay = "";
		if (position > 0) {
			preDay = DateTool.dateTimeFormat(getItem(position - 1).getTransactionDate(), "yyyy年MM月");
		}
		String currDay = DateTool.dateTimeFormat(bill.getTransactionDate(), "yyyy年MM月");
		// The text is set even when the header is hidden, so a recycled view never shows a stale
		// month once made visible.
		holder.transactionDateTv.setText(currDay);
		if (currDay.equals(preDay)) {
			holder.transactionDateTv.setVisibility(View.GONE);
		} else {
			holder.transactionDateTv.setVisibility(View.VISIBLE);
		}
		
		holder.transactionDescriptionTv.setText(bill.getTransactionDescription());	
		holder.transactionAmountTv.setText(bill.getTransactionAmount());
		holder.transactionTimeTv.setText(DateTool.dateTimeFormat(bill.getTransactionDate(), "MM月dd日 HH:mm"));
		// The status text is fixed and does not depend on the bill's status field.
		holder.statusTv.setText("交易成功");
		
		// The status string must be non-null here. Codes T1 to T8 each select one icon; any other
		// code sets resource 0, which clears the background so a recycled view does not keep the
		// previous row's icon.
		String code = bill.getStatus();
		if(code.equals("T1")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_chongz);
		}else if(code.equals("T2")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_zhuanzhang);
		}else if(code.equals("T3")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_tixian);
		}else if(code.equals("T4")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_licai);
		}else if(code.equals("T5")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_jiekuan);
		}else if(code.equals("T6")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_huankuan);
		}else if(code.equals("T7")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_zhifu);
		}else if(code.equals("T8")){
			holder.typeImg.setBackgroundResource(R.drawable.bill_icon_cat_youhui);
		}else{
			holder.typeImg.setBackgroundResource(0);
		}
		
		// Visibility is reset on every bind because views are recycled; the detail section is
		// reopened below only for the matching id.
		holder.billInfoLay.setVisibility(View.GONE);	
		holder.itemReferenceNumberTv.setText(bill.getReferenceNumber());
		holder.itemTargetAccountLay.setVisibility(View.GONE);
		// The target-account line appears only when that value is non-empty, and its text is
		// parsed as HTML.
		if(!TextUtils.isEmpty(bill.getTargetAccount())){
			holder.itemTargetAccountTv.setText(Html.fromHtml(bill.getTargetAccount()));
			holder.itemTargetAccountLay.setVisibility(View.VISIBLE);
		}
		holder.itemTransactionDateTv.setText(DateTool.dateTimeFormat(bill.getTransactionDate(), "yyyy-MM-dd HH:mm"));
		// A tab separates the amount from the currency unit.
		holder.itemTransactionAmountTv.setText(bill.getTransactionAmount()+"\t元");
		holder.itemTransactionDescriptionTv.setText(bill.getTransactionDescription());	
		holder.itemStatusTv.setText("交易成功");
		
		// Calling equals on currOpenItemID means a null bill id simply does not match; an empty
		// currOpenItemID opens only bills whose id is also empty.
		if(currOpenItemID.equals(bill.getId())){
			holder.billInfoLay.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Caches the looked-up child views per row view so getView skips findViewById on reuse.
	 */
	private static class ViewHolder {
		public TextView transactionDateTv;
		public ImageView typeImg;
		public TextView transactionDescriptionTv;
		public TextView transactionAmountTv;
		public TextView transactionTimeTv;
		public TextView statusTv;
		
		public LinearLayout billInfoLay; 
		public TextView itemReferenceNumberTv;
		LinearLayout itemTargetAccountLay;
		public TextView itemTargetAccountTv;
		public TextView itemTransactionDateTv;
		public TextView itemTransactionAmountTv;
		public TextView itemTransactionDescriptionTv;
		public TextView itemStatusTv;
		
	}
}
