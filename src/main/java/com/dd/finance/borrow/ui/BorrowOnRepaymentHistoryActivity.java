/*
 * Shows the plan entries behind one monthly bill, received as the "bean" extra from
 * BorrowOnRepaymentActivity. onCreate fills the header from that bean, enables or disables the
 * one-key repay button from its status, and starts a list refresh. The refresh listener clears
 * datas and calls loadData with the bean's month and status, and the response fills datas before
 * updateAdapter redraws. Each row's callback starts an early repayment of that plan, while the
 * header button starts a normal repayment for the whole month. A repayment broadcast closes this
 * screen, while BorrowOnRepaymentActivity reloads on the same action.
 */
package com.dd.finance.borrow.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.borrow.adapter.BorrowOneRepaymentHistoryListAdapter;
import com.dd.finance.borrow.bean.BillHistoryBean;
import com.dd.finance.borrow.bean.BorrowOneRepaymentBean;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.ylistview.YListView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BorrowOnRepaymentHistoryActivity extends BaseActivity{

	private static final String TAG = BorrowOnRepaymentHistoryActivity.class.getSimpleName();
	
	Button backBtn,repayBtn;
	
	TextView titleTv;
	TextView billMonthTv;
	TextView billAmountTv;
	
	YListView yListView;
	
	BorrowOneRepaymentHistoryListAdapter adapter;
	
	BorrowOneRepaymentBean onePayBean;
	
	int width = 0;
	
	ArrayList<BillHistoryBean> datas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.borrow_onerepayment_history_list);
		super.onCreate(savedInstanceState);
		width = getWindowManager().getDefaultDisplay().getWidth();
		// The screen requires the "bean" extra; every later use of onePayBean dereferences it
		// without a null check.
		onePayBean = (BorrowOneRepaymentBean) getIntent().getSerializableExtra("bean"); // 这里是从上一个界面接收到的数据
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView)findViewById(R.id.titleTv);
		
		billMonthTv = (TextView)findViewById(R.id.billMonthTv);
		billAmountTv = (TextView)findViewById(R.id.billAmountTv);
		
		repayBtn = (Button)findViewById(R.id.repayBtn);
		repayBtn.setOnClickListener(this);
		
		billMonthTv.setText(onePayBean.getMonth_date() + " 本月账单");
		billAmountTv.setText("￥:"+onePayBean.getAmount());
		// An empty status, which the list screen stores when the field is missing, falls to the
		// else branch and disables the button.
		if(onePayBean.getStatus().equals("A0") || onePayBean.getStatus().equals("A1")){ //未还款状态才能一键还款
			repayBtn.setText("一键还款");
			repayBtn.setEnabled(true);
			
		}else{
			repayBtn.setText("已经还款");
			repayBtn.setEnabled(false);
		}
		
		datas = new ArrayList<BillHistoryBean>();
		yListView = (YListView)findViewById(R.id.yListView);
		yListView.setNoDataTips("暂无您的账单信息");
		yListView.setNoMoreDataTips("");
		yListView.setAutoLoadMore(true);
		adapter = new BorrowOneRepaymentHistoryListAdapter(this,new BorrowOneRepaymentHistoryListAdapter.OnOnePaymentHistoryClickListener() {
			
			@Override
			public void onePayment(BillHistoryBean bean) {
				Bundle b = new Bundle();
				b.putString("contractId", bean.getContractId()); //这里是要传ID的
				b.putString("planId", bean.getId());
				b.putString("RepaymentType","1"); //提前还款
				b.putString("billMonth", onePayBean.getMonth_date());
				Intent itt = new Intent(BorrowOnRepaymentHistoryActivity.this,RepaymentStep1Activity.class);
				itt.putExtras(b);
				startActivity(itt);
			}
		});
		adapter.setData(datas);
		yListView.setAdapter(adapter);
		yListView.setOnRefreshListener(new YListView.OnRefreshListener() {
			public void onRefresh() {
				// The cleared list is not redrawn here; it becomes visible only when updateAdapter
				// runs after the response or error.
				datas.clear();//抽取数据先删除之前的
				loadData();
			}
		});
		yListView.setOnLoadListener(null);
		yListView.doPullRefreshing(true, 500);
		
		registerBroadcastReciver();
	}
	
	@Override
	public void onClick(View v) {
		if(!super.filterClick(v)){
			return ;
		}
		if(v.getId() == R.id.backBtn){
			finish();
		}else if(v.getId() == R.id.repayBtn){
			// Normal repayment for the whole month: the ids stay empty, but billMonth is filled,
			// unlike the repay text on the list screen.
			Bundle b = new Bundle();
			b.putString("contractId", "");
			b.putString("planId", "");
			b.putString("RepaymentType", "0"); //正常还款
			b.putString("billMonth", onePayBean.getMonth_date());
			Intent itt = new Intent(BorrowOnRepaymentHistoryActivity.this,RepaymentStep1Activity.class);
			itt.putExtras(b);
			startActivity(itt);
		}
	}
	
	Response.Listener<JSONObject> sSearchListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			// A null response still ends the refresh through updateAdapter.
			if (null == response) {
				updateAdapter();
				return;
			}
			try {
				if(!TextUtils.isEmpty(response.getString("result")) && response.getString("result").equals("0")){
					// A null array means the field was missing; the check below then skips the
					// loop.
					JSONArray jArr = null;
					if (response.isNull("billHistoryList")) {
					} else {
						jArr = response.getJSONArray("billHistoryList");
					}
					if(jArr!=null && jArr.length()>0){
						for (int i = 0; i < jArr.length(); i++) {
							JSONObject jo = jArr.getJSONObject(i);
							BillHistoryBean bean = new BillHistoryBean();
							bean.setId(jo.isNull("id") ? "" : jo.getString("id"));
							bean.setContractId(jo.isNull("contractId") ? "" : jo.getString("contractId"));
							bean.setUserId(jo.isNull("userId") ? "" : jo.getString("userId"));
							bean.setStatus(jo.isNull("status") ? "" : jo.getString("status"));
							bean.setStatusInfo(jo.isNull("statusInfo") ? "" : jo.getString("statusInfo"));
							bean.setStartDate(jo.isNull("startDate") ? "" : jo.getString("startDate"));
							bean.setPaymentDate(jo.isNull("paymentDate") ? "" : jo.getString("paymentDate"));
							bean.setTenor(jo.isNull("tenor") ? "" : jo.getString("tenor"));
							// Amounts are passed through Tools.formatMoney before storage, unlike
							// the list screen, which keeps the raw string; a missing amount passes
							// "".
							bean.setAmount(Tools.formatMoney(jo.isNull("amount") ? "" : jo.getString("amount")));
							datas.add(bean);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Runs for every outcome so the refresh indicator is always ended.
				updateAdapter();
			}
		}
	};

	Response.ErrorListener eSearchListener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:"+state+"===errorMsg:"+errorMsg);
			
			updateAdapter();
		}
	};
	
	/**
	 * Unlike the list screen's version, this one changes no summary visibility.
	 */
	private void updateAdapter(){
		MyLog.e(TAG, "updateAdapter");
		adapter.setData(datas);
		adapter.notifyDataSetChanged();
		yListView.onComplete();
	}
	
	private void loadData() {
		// The request is keyed by the header bean's month and status, so refreshes always reload
		// that one bill.
		net.BillHistory(onePayBean.getMonth_date(),onePayBean.getStatus(),sSearchListener, eSearchListener);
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
					// After a repayment from either button, this screen closes, and
					// BorrowOnRepaymentActivity, listening for the same action, refreshes its
					// list.
					finish();
				}
			}
		};
}
