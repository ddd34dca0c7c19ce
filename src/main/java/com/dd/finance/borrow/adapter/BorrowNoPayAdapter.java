/*
 * Builds an expandable list of unpaid borrow records, with one group row per BorrowNoPayListBean
 * and one child row per entry of its ppi list. Rows are inflated fresh on every call. Clicks go to
 * the OnRepaymentClickListener passed in. A group click sends the group id, an empty child id and
 * a year-month payment date. A child click sends the group id, the child id and the group's
 * payment date. setDatas must supply the group list before the list view asks for counts.
 */
package com.dd.finance.borrow.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dd.finance.R;
import com.dd.finance.borrow.bean.BorrowNoPayListBean;
import com.dd.finance.borrow.bean.PpiListBean;
import com.mitatix.utils.tools.Tools;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BorrowNoPayAdapter extends BaseExpandableListAdapter {

	private Context ctx;
	/**
	 * Null until setDatas runs; getGroupCount and getGroup read it directly.
	 */
	private ArrayList<BorrowNoPayListBean> datas;
	/**
	 * Optional; when null, repay clicks are ignored.
	 */
	private OnRepaymentClickListener repayListener;
	private LayoutInflater inflater;

	/**
	 * childId is empty for group clicks; paymentDate is reformatted to yyyy-MM for group clicks
	 * and passed raw from the group for child clicks.
	 */
	public interface OnRepaymentClickListener {
		public void repayment(String groupId, String childId, String paymentDate);
	}

	public BorrowNoPayAdapter(Context ctx, OnRepaymentClickListener repayListener) {
		super();
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.repayListener = repayListener;
	}
	/**
	 * Stores the reference only and does not refresh the list.
	 */
	public void setDatas(ArrayList<BorrowNoPayListBean> datas) {
		this.datas = datas;
	}

	@Override
	public BorrowNoPayListBean getGroup(int groupPosition) {
		return this.datas.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return datas.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions double as ids, which fits hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Every call inflates a new row rather than reusing convertView, so no earlier row state
		// leaks in.
		convertView = inflater.inflate(
				R.layout.borrow_details_list_subitem, null);
		TextView typeTv = (TextView)convertView.findViewById(R.id.typeTv);
		TextView descriptionTv = (TextView)convertView.findViewById(R.id.descriptionTv);
		TextView tenorTV = (TextView)convertView.findViewById(R.id.tenorTV);
		TextView amountTv = (TextView)convertView.findViewById(R.id.amountTv);
		TextView startDateTv = (TextView)convertView.findViewById(R.id.startDateTv);
		TextView paymentDateTv = (TextView)convertView.findViewById(R.id.paymentDateTv);
		TextView statusTv = (TextView)convertView.findViewById(R.id.statusTv);
		TextView repayBtn = (TextView)convertView.findViewById(R.id.repayBtn);
		TextView arrowTv = (TextView)convertView.findViewById(R.id.arrowTv);
		
		final BorrowNoPayListBean bean = getGroup(groupPosition);
		
		// Tenor above 1 means several periods; it decides the tag colour (#66cfff instead of
		// #ff6363), whether the tenor text and arrow show, and the button labels.
		int tenor = Tools.convertStringToInt(bean.getTenor());
		typeTv.setBackgroundColor(Color.parseColor("#ff6363"));
		
		if (tenor > 1) {
			typeTv.setBackgroundColor(Color.parseColor("#66cfff"));	
		}
				
		descriptionTv.setText(bean.getDescription());
		tenorTV.setText(bean.getTenor());
		
		tenorTV.setVisibility(View.GONE);
		if (tenor > 1 ) {
			tenorTV.setVisibility(View.VISIBLE);
		}
		// The raw amount string gets a currency sign prefix, without number formatting.
		amountTv.setText("￥" + bean.getAmount());
		startDateTv.setText(bean.getStartDate());
		paymentDateTv.setText(bean.getPaymentDate());
		statusTv.setText(bean.getHtStatusInfo());
		repayBtn.setText(bean.getStatusInfo());
		repayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skips records whose id is "0".
				if (repayListener != null && !bean.getId().equals("0")) {
					// The yyyy-MM round trip reduces the payment date to year and month, because
					// parsing stops after the month and ignores the rest; a non-matching date
					// raises ParseException, which is printed, and no callback is made.
					String format="yyyy-MM";
			        String paymentDate=bean.getPaymentDate();
			        try {
			        	SimpleDateFormat sdf = new SimpleDateFormat(format);
			            ParsePosition pos = new ParsePosition(0);
			            Date date = sdf.parse(paymentDate);
			            String billMonth = sdf.format(date);
						repayListener.repayment(bean.getId(), "", billMonth);
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
				
			}
		});
		
		// The button starts hidden and disabled; it stays so when status info is empty.
		repayBtn.setEnabled(false);
		repayBtn.setVisibility(View.GONE);
		if (TextUtils.isEmpty(bean.getStatusInfo())) {
			repayBtn.setEnabled(false);
			repayBtn.setVisibility(View.GONE);
		} else {
			// For several periods, status A0 or A1 shows the one-click repay label, enabled, and
			// any other status shows the already-repaid label, disabled. For one period, the
			// status info text stays and only A0 or A1 enables it.
			if (tenor > 1) {
				if (bean.getStatus().equals("A0") || bean.getStatus().equals("A1")) {
					repayBtn.setText("一键还款");
					repayBtn.setEnabled(true);
					repayBtn.setVisibility(View.VISIBLE);
				} else {
					repayBtn.setText("已经还款");
					repayBtn.setEnabled(false);
					repayBtn.setVisibility(View.VISIBLE);
				}
				
			} else {
				if (bean.getStatus().equals("A0") || bean.getStatus().equals("A1")) {
					repayBtn.setEnabled(true);
					repayBtn.setVisibility(View.VISIBLE);
				} else {
					repayBtn.setEnabled(false);
					repayBtn.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Needs tenor above 1 and a non-empty id other than "0"; for example tenor 4 with id "12"
		// shows it.
		arrowTv.setVisibility(View.GONE);
		if (tenor > 1) {
			if (TextUtils.isEmpty(bean.getId()) || bean.getId().equals("0")) {
				
			} else {
				arrowTv.setVisibility(View.VISIBLE);
			}
			
		}
		return convertView;
	}

	@Override
	public PpiListBean getChild(int groupPosition, int childPosition) {
		// Child rows come from the group's ppi list, so getPpiList must not return null.
		return getGroup(groupPosition).getPpiList().get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getPpiList().size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(
				R.layout.borrow_details_list_childitem, null);
		TextView tenorTv = (TextView)convertView.findViewById(R.id.tenorTv);
		TextView amountTv = (TextView)convertView.findViewById(R.id.amountTv);
		TextView paymentDateTv = (TextView)convertView.findViewById(R.id.paymentDateTv);
		TextView repayBtn = (TextView)convertView.findViewById(R.id.repayBtn);
				
		final BorrowNoPayListBean gBean = getGroup(groupPosition);
		
		final PpiListBean bean = getChild(groupPosition, childPosition);
		// The installment suffix 期 follows the tenor.
		tenorTv.setText(bean.getTenor()+"期");
		amountTv.setText("￥ " + bean.getAmount());
		paymentDateTv.setText(bean.getPaymentDate());
		
		String state = "";
		// A0 or A1 shows the repay label, enabled; A2 or A3 shows the repaid label, disabled;
		// other statuses leave the text empty and the enabled state as inflated.
		if (bean.getStatus().equals("A0")) {
			state = "还款";
			repayBtn.setEnabled(true);
		} else if (bean.getStatus().equals("A1")) {
			state = "还款";
			repayBtn.setEnabled(true);
		} else if (bean.getStatus().equals("A2")) {
			state = "已还款";
			repayBtn.setEnabled(false);
		} else if (bean.getStatus().equals("A3")) {
			state = "已还款";
			repayBtn.setEnabled(false);
		} 
		repayBtn.setText(state);
		repayBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (repayListener != null) {
					// The date sent is the group's payment date, not the child's, and is not
					// reformatted; there is no id "0" check here.
					repayListener.repayment(gBean.getId(),bean.getId(), gBean.getPaymentDate());
				}
				
			}
		});
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
