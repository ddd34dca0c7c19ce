/*
 * Lists the user's bills in a pull-to-refresh expandable list, one group per payment with its
 * instalment entries as children. onResume clears the list and starts a pull refresh. The refresh
 * listener resets page, empties noPayList and calls loadData, and sSearchListener parses the reply
 * into noPayList. Both response listeners end in updateAdapter, which rebinds the shared noPayList
 * and finishes the refresh. A repay tap in the adapter opens RepaymentStep1Activity with the
 * contract id and either a plan id or a bill month.
 */
package com.dd.finance.borrow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.borrow.adapter.BorrowNoPayAdapter;
import com.dd.finance.borrow.bean.BorrowNoPayListBean;
import com.dd.finance.borrow.bean.PpiListBean;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.diy.pulltorefresh.PullableExpandableListV;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoPayListActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = NoPayListActivity.class.getSimpleName();
	private PullableExpandableListV listView; //下拉
	private ArrayList<BorrowNoPayListBean> noPayList;
	/**
	 * This is a scratch list rebuilt for each payment while parsing, and each bean keeps the list
	 * it was built with.
	 */
	private ArrayList<PpiListBean> pList;
	
	private Button backBtn;


	private BorrowNoPayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.borrow_no_pay_list);
		super.onCreate(savedInstanceState);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		noPayList = new ArrayList<BorrowNoPayListBean>();
		listView = (PullableExpandableListV) findViewById(R.id.borrowNoPayExpandList);
		listView.setNoDataTips("暂无您的账单信息");
		listView.setNoMoreDataTips("账单数据已经加载完毕");
		listView.setAutoLoadMore(false);
		adapter = new BorrowNoPayAdapter(this, new BorrowNoPayAdapter.OnRepaymentClickListener() {
			
			@Override
			public void repayment(String contractId, String planId,String billMonth) {
				Bundle b = new Bundle();
				b.putString("contractId", contractId);
				b.putString("planId", planId);
				// An empty planId sends RepaymentType "0" with the bill month; any other planId
				// sends "1" and a blank billMonth, so the next screen gets either a month or a
				// plan id.
				if (planId.equals("")) {
					b.putString("RepaymentType", "0");
					b.putString("billMonth", billMonth);
				} else {
					b.putString("RepaymentType", "1");
					b.putString("billMonth", "");
				}
				Intent itt = new Intent(NoPayListActivity.this,RepaymentStep1Activity.class);
				itt.putExtras(b);
				startActivity(itt);
			}
		});
		adapter.setDatas(noPayList);	
		listView.setAdapter(adapter);
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// At most one group stays open: expanding group 2 of four collapses groups 0, 1
				// and 3. The expanded group is itself collapsed again when its tenor converts to 1
				// or less or its id is empty or "0", so such payments show no children.
				for (int i = 0; i < noPayList.size(); i++) {
					if (groupPosition != i) {
						listView.collapseGroup(i);
					} else {
						BorrowNoPayListBean bean = noPayList.get(groupPosition);
						if (Tools.convertStringToInt(bean.getTenor()) <= 1 || TextUtils.isEmpty(bean.getId()) || bean.getId().equals("0") ) {
							listView.collapseGroup(i);
						}
					}
				}
			}
		});
		listView.setOnRefreshListener(new PullableExpandableListV.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh restarts from page 1 and empties the list first, so the reload does
				// not append to the old rows.
				page = 1;
				noPayList.clear();
				adapter.notifyDataSetChanged();
				loadData();
			}
		});

		listView.setOnLoadListener(new PullableExpandableListV.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				page++;
				listView.onComplete();
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			if (v.getId() == R.id.backBtn) {
				finish();
			}
		}

	}
	int page = 1;
	int limit = 10;
	private void loadData() {
		// 账单信息
		net.OneRepayment(sSearchListener, eSearchListener);
	}

	Response.Listener<JSONObject> sSearchListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Even a null body ends the refresh through updateAdapter.
			if (response==null) {
				updateAdapter();
				return;
			}
			try {
				// Only result "0" is parsed; other results return early, and the finally block
				// below still calls updateAdapter.
				if (TextUtils.isEmpty(response.getString("result")) || !response.getString("result").equals("0")) {
					return;
				}
				// Each payment becomes a BorrowNoPayListBean appended to noPayList. A missing key
				// makes getString throw, which stops parsing but keeps the beans already added.
				JSONArray paymentList = response.isNull("paymentList") ? null: response.getJSONArray("paymentList");
				for (int j = 0; j < paymentList.length(); j++) {
					JSONObject paymentObject = paymentList.getJSONObject(j);
					String id = paymentObject.getString("id");
					String amount = paymentObject.getString("amount");
					String startDate = paymentObject.getString("startDate");
					String paymentDate = paymentObject.getString("paymentDate");
					String htStatusInfo = paymentObject.getString("htStatusInfo");
					String status = paymentObject.getString("status");
					String tenor =paymentObject.getString("tenor");
					String description = paymentObject.getString("description");
					JSONArray ppiList = paymentObject.getJSONArray("ppiList");
					// A new list is made for each payment, so payments don't share children.
					pList = new ArrayList<PpiListBean>();
					for (int k = 0 ;k< ppiList.length(); k++) {
						JSONObject ppiObject = ppiList.getJSONObject(k);
						String ppiId = ppiObject.getString("id");
						String ppiAmount =ppiObject.getString("amount");
						String ppiPaymentDate = ppiObject.getString("paymentDate");
						String ppiStatus = ppiObject.getString("status");
						String ppiTenor = ppiObject.getString("tenor");
						String ppiStatusInfo = ppiObject.getString("statusInfo");
						PpiListBean ppiBean = new PpiListBean(ppiId, ppiAmount, ppiPaymentDate, ppiStatus, ppiTenor, ppiStatusInfo);
						pList.add(ppiBean);
					}
					String statusInfo = paymentObject.getString("statusInfo");
					String productType = paymentObject.getString("productType");
					BorrowNoPayListBean borrowNoPayListBean = new BorrowNoPayListBean(id, 
							amount, startDate, paymentDate, htStatusInfo, status, 
							tenor, description, pList, statusInfo, productType);
					noPayList.add(borrowNoPayListBean);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				updateAdapter();
			}
		}

	};
	
	Response.ErrorListener eSearchListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// The mapped message is only logged, not shown; updateAdapter ends the refresh with
			// whatever the list holds.
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:"+ errorMsg);
			updateAdapter();
		}
	};

	private void updateAdapter() {
		MyLog.e(TAG, "updateAdapter");
		// Re-sets the same noPayList, notifies the adapter and tells the list view the refresh or
		// load has finished.
		adapter.setDatas(noPayList);
		adapter.notifyDataSetChanged();
		listView.onComplete();
	}

	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		// On each return to the screen the list is emptied and shown empty at once through
		// updateAdapter, and the list view is asked to run its pull refresh with 500L.
		noPayList.clear();
		listView.doPullRefreshing(true, 500L);
		updateAdapter();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The remaining lifecycle overrides only log the callback name before delegating.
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
		super.onDestroy();
	}
}
