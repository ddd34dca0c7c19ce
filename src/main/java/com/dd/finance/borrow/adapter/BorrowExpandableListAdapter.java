/*
 * Builds an expandable list in which each group row shows one borrow record and each child row
 * shows one entry of that record's plan list. Both row types are inflated fresh on every call.
 * Their repay buttons report back through the listener given to the constructor. A group click
 * passes the group id, an empty child id and the payment date cut to year-month. A child click
 * passes both ids and the plan's own payment date.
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
import com.dd.finance.borrow.bean.BorrowListBean;
import com.dd.finance.borrow.bean.BorrowPlanListBean;
import com.mitatix.utils.tools.Tools;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BorrowExpandableListAdapter extends BaseExpandableListAdapter {

	private Context ctx;
	/**
	 * Stays null until setDatas is called, so getGroupCount and getGroup depend on that call
	 * coming before the list is shown.
	 */
	private ArrayList<BorrowListBean> datas;
	/**
	 * May be null, in which case clicks on either row type do nothing.
	 */
	private OnRepaymentClickListener repayListener;
	private LayoutInflater inflater;

	/**
	 * childId is empty for a group-level click, and paymentDate is yyyy-MM for group clicks but
	 * the plan's raw date for child clicks.
	 */
	public interface OnRepaymentClickListener {
		public void repayment(String groupId, String childId, String paymentDate);
	}

	public BorrowExpandableListAdapter(Context ctx,
			OnRepaymentClickListener repayListener) {
		super();
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.repayListener = repayListener;
	}

	/**
	 * Only swaps the reference; the caller decides when to refresh the list.
	 */
	public void setDatas(ArrayList<BorrowListBean> datas) {
		this.datas = datas;
	}

	@Override
	public BorrowListBean getGroup(int groupPosition) {
		return this.datas.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return datas.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated each time, so nothing from a recycled
		// row carries over.
		convertView = inflater.inflate(R.layout.borrow_details_list_subitem,
				null);
		TextView typeTv = (TextView) convertView.findViewById(R.id.typeTv);
		TextView descriptionTv = (TextView) convertView
				.findViewById(R.id.descriptionTv);
		TextView tenorTV = (TextView) convertView.findViewById(R.id.tenorTV);
		TextView amountTv = (TextView) convertView.findViewById(R.id.amountTv);
		TextView startDateTv = (TextView) convertView
				.findViewById(R.id.startDateTv);
		TextView paymentDateTv = (TextView) convertView
				.findViewById(R.id.paymentDateTv);
		TextView statusTv = (TextView) convertView.findViewById(R.id.statusTv);
		TextView repayBtn = (TextView) convertView.findViewById(R.id.repayBtn);
		TextView arrowTv = (TextView) convertView.findViewById(R.id.arrowTv);

		final BorrowListBean bean = getGroup(groupPosition);

		// A tenor above 1 marks a multi-period record and drives the colour, tenor visibility,
		// button text and arrow below; for example "3" gives #66cfff, shows the tenor text and may
		// show the arrow.
		int tenor = Tools.convertStringToInt(bean.getTenor());
		typeTv.setBackgroundColor(Color.parseColor("#ff6363"));

		if (tenor > 1) {
			typeTv.setBackgroundColor(Color.parseColor("#66cfff"));
		}

		descriptionTv.setText(bean.getDescription());
		tenorTV.setText(bean.getTenor());

		tenorTV.setVisibility(View.GONE);
		if (tenor > 1) {
			tenorTV.setVisibility(View.VISIBLE);
		}
		amountTv.setText("￥" + bean.getAmount());
		startDateTv.setText(bean.getStartDate());
		paymentDateTv.setText(bean.getPaymentDate());
		statusTv.setText(bean.getHtStatusInfo());
		// Initial label; the branches below replace it with fixed text only for multi-period
		// records.
		repayBtn.setText(bean.getStatusInfo());
		repayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A record with id "0" never reaches the callback.
				if (repayListener != null && !bean.getId().equals("0")) {
					// Parsing with yyyy-MM and formatting back keeps only year and month, since
					// parse(String) ignores text after the match; a value that does not start with
					// year-month throws ParseException and the click is dropped after the stack
					// trace is printed.
					String format = "yyyy-MM";
					String paymentDate = bean.getPaymentDate();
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

		// Hidden and disabled by default, so an empty status info leaves the button hidden.
		repayBtn.setEnabled(false);
		repayBtn.setVisibility(View.GONE);
		if (TextUtils.isEmpty(bean.getStatusInfo())) {
			repayBtn.setEnabled(false);
			repayBtn.setVisibility(View.GONE);
		} else {
			// Multi-period records get the one-click repay label, enabled, for status A0 or A1,
			// and the already-repaid label, disabled, otherwise; single-period records keep the
			// status info text and are enabled only for A0 or A1.
			if (tenor > 1) {
				if (bean.getStatus().equals("A0")
						|| bean.getStatus().equals("A1")) {
					repayBtn.setText("一键还款");
					repayBtn.setEnabled(true);
					repayBtn.setVisibility(View.VISIBLE);
				} else {
					repayBtn.setText("已经还款");
					repayBtn.setEnabled(false);
					repayBtn.setVisibility(View.VISIBLE);
				}

			} else {
				if (bean.getStatus().equals("A0")
						|| bean.getStatus().equals("A1")) {
					repayBtn.setEnabled(true);
					repayBtn.setVisibility(View.VISIBLE);
				} else {
					repayBtn.setEnabled(false);
					repayBtn.setVisibility(View.VISIBLE);
				}
			}
		}

		// Shown only for multi-period records with a non-empty id other than "0"; tenor 2 with id
		// "0" keeps it hidden.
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
	public BorrowPlanListBean getChild(int groupPosition, int childPosition) {
		// Children are the group's plan list, so both child lookups depend on getPlans returning a
		// list.
		return getGroup(groupPosition).getPlans().get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getPlans().size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.borrow_details_list_childitem,
				null);
		TextView tenorTv = (TextView) convertView.findViewById(R.id.tenorTv);
		TextView amountTv = (TextView) convertView.findViewById(R.id.amountTv);
		TextView paymentDateTv = (TextView) convertView
				.findViewById(R.id.paymentDateTv);
		TextView repayBtn = (TextView) convertView.findViewById(R.id.repayBtn);

		final BorrowListBean gBean = getGroup(groupPosition);

		final BorrowPlanListBean bean = getChild(groupPosition, childPosition);
		// The tenor gets the installment suffix 期.
		tenorTv.setText(bean.getTenor() + "期");
		amountTv.setText("￥ " + bean.getAmount());
		paymentDateTv.setText(bean.getPaymentDate());

		// A0 and A1 give the repay label, enabled; A2 and A3 give the repaid label, disabled; any
		// other status leaves empty text and the layout's default enabled state.
		String state = "";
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
				// Unlike the group click, the plan's payment date is sent unchanged and there is
				// no check for id "0".
				if (repayListener != null) {
					repayListener.repayment(gBean.getId(), bean.getId(), 
							bean.getPaymentDate());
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
