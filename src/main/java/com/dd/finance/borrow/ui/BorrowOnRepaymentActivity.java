/*
 * Shows the current month's repayment bills in a pull-to-refresh list, together with the unpaid
 * total and the number of unpaid entries. onCreate wires the views and starts a list refresh. The
 * refresh listener clears datas and calls loadData, and the network callbacks fill datas from the
 * JSON and call updateAdapter to redraw the list and end the refresh. A repayment broadcast starts
 * the same refresh again, using the receiver registered in onCreate and unregistered in onDestroy.
 * Tapping a row opens BorrowOnRepaymentHistoryActivity with that row's bean, and the summary
 * layout and repay text open other screens.
 */
package com.dd.finance.borrow.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.borrow.adapter.BorrowOneRepaymentListAdapter;
import com.dd.finance.borrow.bean.BorrowOneRepaymentBean;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.ylistview.YListView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BorrowOnRepaymentActivity extends BaseActivity{

	private static final String TAG = BorrowOnRepaymentActivity.class.getSimpleName();
	
	Button backBtn;
	
	TextView titleTv;
	
	YListView yListView;
	
	BorrowOneRepaymentListAdapter adapter;
	
	ArrayList<BorrowOneRepaymentBean> datas;
	
	private TextView monthlyBillNumTv;
	private TextView monthlyBillTv;
	private LinearLayout allCountLay;
	private TextView repayTv2;
	
	String totalAmount; 	//未还款金额
	private String month_date;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is inflated before super.onCreate, so whatever BaseActivity.onCreate does
		// already finds the views in place.
		setContentView(R.layout.borrow_onerepayment_list);
		super.onCreate(savedInstanceState);

		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		repayTv2 = (TextView) findViewById(R.id.repayTv2);
		repayTv2.setOnClickListener(this);
		
		monthlyBillNumTv = (TextView)findViewById(R.id.monthlyBillNumTv);
		
		titleTv = (TextView)findViewById(R.id.titleTv);
		
		titleTv.setOnClickListener(this);
		
		allCountLay = (LinearLayout) findViewById(R.id.allCountLay);
		allCountLay.setOnClickListener(this);
		
		monthlyBillTv = (TextView) findViewById(R.id.monthlyBillTv);
		
		// This single list is shared with the adapter: refresh clears it in place, the response
		// appends to it, and updateAdapter hands the same instance back.
		datas = new ArrayList<BorrowOneRepaymentBean>();
		
		yListView = (YListView)findViewById(R.id.yListView);
		yListView.setNoDataTips("本月暂无还款账单");
		yListView.setNoMoreDataTips("");
		adapter = new BorrowOneRepaymentListAdapter(this);
		adapter.setData(datas);
		yListView.setAdapter(adapter);
		yListView.setOnItemClickListener(itemClickListener);
		
		yListView.setOnRefreshListener(new YListView.OnRefreshListener() {
			public void onRefresh() {
				datas.clear();//抽取数据先删除之前的
				adapter.notifyDataSetChanged();
				loadData();
			}
		});
		// No load listener is set, so loadData is reached only through onRefresh.
		yListView.setOnLoadListener(null);
		// Nothing is fetched directly here; the first load goes through the list's refresh, the
		// same call the broadcast receiver repeats.
		yListView.doPullRefreshing(true, 500);
		
		// Paired with unRegisterBroadcastReciver in onDestroy, so the receiver lives exactly as
		// long as the activity.
		registerBroadcastReciver();
	}
	
	@Override
	public void onClick(View v) {
		// When BaseActivity's filterClick returns false, the click is dropped before any
		// navigation happens.
		if(!super.filterClick(v)){
			return ;
		}
		if(v.getId() == R.id.backBtn){
			finish();
		}else if(v.getId() == R.id.allCountLay){
			Intent itt = new Intent(this,NoPayListActivity.class);
			startActivity(itt);
		}else if(v.getId() == R.id.repayTv2){
			Bundle b = new Bundle();
			// Only RepaymentType carries a value; contractId, planId and billMonth go out empty,
			// unlike the per-plan and per-month launches in BorrowOnRepaymentHistoryActivity.
			b.putString("contractId", "");
			b.putString("planId", "");
			b.putString("RepaymentType", "0"); //正常还款
			b.putString("billMonth", "");
			
			Intent itt = new Intent(this,RepaymentStep1Activity.class);
			itt.putExtras(b);
			startActivity(itt);
		}
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			
			// Positions count the refresh header, so tapping the first bill gives position 1 and
			// reads datas.get(0).
			BorrowOneRepaymentBean bean = datas.get(position - 1); // 首先有下拉刷新
			
			Bundle b = new Bundle();
			b.putSerializable("bean", bean);
			Intent itt = new Intent(BorrowOnRepaymentActivity.this,BorrowOnRepaymentHistoryActivity.class);
			itt.putExtras(b);
			BorrowOnRepaymentActivity.this.startActivity(itt);
		};
	};
	
	Response.Listener<JSONObject> sSearchListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			// A null response still goes through updateAdapter so the refresh indicator is ended.
			if (null == response) {
				updateAdapter();
				return;
			}
			try {
				// Any result other than "0" skips parsing, leaving datas as cleared by onRefresh
				// and the summary labels unchanged.
				if(!TextUtils.isEmpty(response.getString("result")) && response.getString("result").equals("0")){
					JSONArray jArr = new JSONArray();
					// A missing billList keeps the empty array, so the loop below runs zero times.
					if (response.isNull("billList")) {
					} else {
						jArr = response.getJSONArray("billList");
					}
					month_date = response.isNull("month_date") ? null : response.getString("month_date");
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jo = jArr.getJSONObject(i);
						BorrowOneRepaymentBean bean = new BorrowOneRepaymentBean();
						// Every missing field becomes "" rather than null, which lets
						// BorrowOnRepaymentHistoryActivity call getStatus().equals without a null
						// check.
						bean.setMonth_date(jo.isNull("month_date") ? "" : jo.getString("month_date"));
						bean.setAmount(jo.isNull("amount") ? "" : jo.getString("amount"));
						bean.setPayment_date(jo.isNull("payment_date") ? "" : jo.getString("payment_date"));
						bean.setStatus(jo.isNull("status") ? "" : jo.getString("status"));
						datas.add(bean);
					}
					// A missing totalAmount leaves the label showing only its prefix.
					totalAmount = response.isNull("totalAmount") ? "" : response.getString("totalAmount");
					
					//未还款笔数
					JSONArray paymentArray = new JSONArray();
					if (!response.isNull("paymentList")) {
						paymentArray = response.getJSONArray("paymentList");
					}
					monthlyBillTv.setText("未还款总金额: "+totalAmount);
					// The count comes from paymentList, not billList; for example, three
					// paymentList entries show 3 and enable repayTv2 even if billList is empty.
					monthlyBillNumTv.setText("未还款笔数:     "+ paymentArray.length());
					
					// Enabled only while there are unpaid entries to repay.
					repayTv2.setEnabled(paymentArray.length() > 0);
				}
			} catch (Exception e) {
				// If parsing fails partway, the beans added so far stay in datas and are still
				// shown.
				e.printStackTrace();
			}finally{
				// Runs on success, on a non-"0" result and on exceptions, so the list always
				// leaves its refreshing state.
				updateAdapter();
			}
		}
	};

	Response.ErrorListener eSearchListener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			// The mapped message is only logged; the user sees the list end its refresh with
			// whatever datas holds.
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:"+state+"===errorMsg:"+errorMsg);
			updateAdapter();
		}
	};
	
	/**
	 * Rebinds and redraws the list, ends the refresh, and reveals the summary layout after the
	 * first response or error, whatever the outcome.
	 */
	private void updateAdapter(){
		MyLog.e(TAG, "updateAdapter");
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		yListView.onComplete();
		allCountLay.setVisibility(View.VISIBLE);
	}
	
	private void loadData() {
		// Both callbacks end in updateAdapter, so every request closes the refresh it was started
		// by.
		net.OneRepayment(sSearchListener, eSearchListener);
	}
	
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.repayment);
		registerReceiver(myBR, intentFilter);
	}
	
	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		try {
			unregisterReceiver(myBR);
		} catch (Exception e) {}
	}
	
	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		unRegisterBroadcastReciver();
		super.onDestroy();
	}
	
	//---------------------------------------------------broadcust
		BroadcastReceiver myBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(MyBroadcast.repayment)) {
					//刷新数据
					yListView.doPullRefreshing(true, 500);
				}
			}
		};

}
