/*
 * Shows a paged bill list in a YListView, requesting pages with the current transaction code, page
 * number and page size. Pull-to-refresh resets the page to 1 and clears the shared list, load-more
 * increments the page, and both then request data; the response listener appends parsed items to
 * billListDatas, which the adapter holds by reference, and updateAdapter refreshes the view and
 * ends the list's loading state on every path. Tapping the title opens BillPopWindow, where
 * choosing a code updates the title text and starts a new pull refresh under that code. Tapping a
 * row expands that bill's details in the adapter.
 */
package com.dd.finance.bill.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.bill.adapter.BillListAdapter;
import com.dd.finance.bill.bean.BillListBean;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.diy.ylistview.YListView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillListActivity extends BaseActivity {
	private static final String TAG = BillListActivity.class.getSimpleName();
	
	Button backBtn;
	TextView titleTv;
	YListView yListView;
	BillListAdapter adapter;
	ArrayList<BillListBean> billListDatas;
	int width = 0;
	BillPopWindow billPop;
	/**
	 * T0 is the code that the popup pairs with the all-bills title; it is sent with every request
	 * until the popup changes it.
	 */
	String transactionCode = "T0";
	
	/**
	 * Pages count from 1; refresh resets to 1 and load-more increments before requesting.
	 */
	int page = 1;
	int limit = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.bill_list);
		super.onCreate(savedInstanceState);
		
		// Screen width, later given to the bill-type popup as its width.
		width = getWindowManager().getDefaultDisplay().getWidth();
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setOnClickListener(this);
		
		billListDatas = new ArrayList<BillListBean>();

		// 初始化YListView，设置没有数据时的提示，设置数据已加载完毕时的提示，设置是否自动加载更多
		yListView = (YListView) findViewById(R.id.yListView);
		yListView.setNoDataTips("暂无您的账单信息");
		yListView.setNoMoreDataTips("账单数据已经加载完毕");
		yListView.setAutoLoadMore(true);
		adapter = new BillListAdapter(this);
		adapter.setData(billListDatas);
		// An empty id keeps every row's detail section closed at first.
		adapter.setCurrOpenItemID("");
		yListView.setAdapter(adapter);
		yListView.setOnItemClickListener(itemClickListener);
		yListView.setOnRefreshListener(new YListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resets to page 1 and empties the list before requesting. The adapter holds this
				// same list and is told at once, so it is empty until the response arrives.
				page = 1;
				billListDatas.clear();
				adapter.notifyDataSetChanged();
				loadBillData();
			}
		});
		// 加载更多
		yListView.setOnLoadListener(new YListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The incremented page is what loadBillData sends, so the next page is requested.
				page++;
				loadBillData();
			}
		});
		// 进入页面时自动下拉刷新
		yListView.doPullRefreshing(true, 500);
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			if (v.getId() == R.id.backBtn) {
				finish();
			}else if (v.getId() == R.id.titleTv) {
				showBillPopWindows();
			}
		}
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Subtracts one so the list view's position maps to an index in billListDatas; this
			// assumes exactly one row comes before the data rows.
			position = position - 1;
			BillListBean  bean = billListDatas.get(position);
			// Replacing the open id means opening one row closes whichever row was open before.
			adapter.setCurrOpenItemID(bean.getId());
			adapter.notifyDataSetChanged();
		}
	};

	private void updateAdapter() {
		MyLog.e(TAG, "updateAdapter");
		adapter.setData(billListDatas);
		adapter.notifyDataSetChanged();
		// Ends the list's refresh or load-more state; every response path reaches here so the list
		// never stays loading.
		yListView.onComplete();
	}

	// 账单查询
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			// A null response still updates the adapter so the loading state ends.
			if (response == null) {
				updateAdapter();
				return;
			}
			int result = -1;
			String message = "";
			try {
				// A missing result counts as -1, and any negative result stops here; the finally
				// block still runs updateAdapter.
				result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
				message = response.isNull("message") ? "" : response.getString("message");
				if (result < 0) {
					return;
				}
				// The server message is shown as a toast whenever it is non-empty, including on
				// success.
				if(!TextUtils.isEmpty(message)){
					showToast(message);
				}
				
				JSONArray jArr = response.isNull("items") ? null : response.getJSONArray("items");
				if (jArr == null) {
					return;
				}
				// Items are appended: after a refresh the list was just cleared, after load-more
				// they extend the existing pages.
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jo = jArr.getJSONObject(i);
					BillListBean bean = new BillListBean();
					bean.setId(jo.isNull("id") ? "" : jo.getString("id"));
					bean.setReferenceNumber(jo.isNull("referenceNumber") ? "" : jo.getString("referenceNumber"));
					bean.setCustomerId(jo.isNull("customerId") ? "" : jo.getString("customerId"));
					// The amount is formatted once here, so the adapter displays the stored text
					// as is.
					bean.setTransactionAmount(Tools.formatMoney(jo.isNull("transactionAmount") ? "" : jo.getString("transactionAmount")));
					bean.setTransactionDate(jo.isNull("transactionDate") ? "" : jo.getString("transactionDate"));
					bean.setTransactionDescription(jo.isNull("transactionDescription") ? "" : jo.getString("transactionDescription"));
					bean.setStatus(jo.isNull("status") ? "" : jo.getString("status"));
					bean.setTargetAccount(jo.isNull("targetAccount") ? "" : jo.getString("targetAccount"));
						
					billListDatas.add(bean);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				updateAdapter();
			}
		}
	};

	// 数据加载失败
	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			// The error string is looked up in the HTTP state map only for the log; the user sees
			// no message here.
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			updateAdapter();
		}
	};
	
	private void loadBillData(){ 
		// Sends the current code, page and limit; the result arrives in sListener or eListener.
		net.Bill(transactionCode,page, limit, sListener, eListener);
	}
	
	private void showBillPopWindows(){
		// The popup is built once and reused, so its width and listener are set only on first use.
		if(billPop == null){
			billPop = new BillPopWindow(this,
					new BillPopWindow.OnPopItemClickListener(){
				@Override
				public void onPopItemClick(String codeStr) {
					transactionCode = codeStr;
					// A code outside T0 to T8 still becomes the filter but leaves the previous
					// title text.
					if(transactionCode.equals("T0")){
						titleTv.setText("全部");
					}else if(transactionCode.equals("T1")){
						titleTv.setText("充值");
					}else if(transactionCode.equals("T2")){
						titleTv.setText("转账");
					}else if(transactionCode.equals("T3")){
						titleTv.setText("提现");
					}else if(transactionCode.equals("T4")){
						titleTv.setText("理财");
					}else if(transactionCode.equals("T5")){
						titleTv.setText("借款");
					}else if(transactionCode.equals("T6")){
						titleTv.setText("还款");
					}else if(transactionCode.equals("T7")){
						titleTv.setText("支付");
					}else if(transactionCode.equals("T8")){
						titleTv.setText("优惠");
					}
					
					// Starts the same pull refresh used on entry, so the list reloads under the
					// newly chosen code.
					yListView.doPullRefreshing(true,500);
				}
			});
			billPop.setWidth(width);
		}
		// Shown just below the title, shifted up by 5 pixels.
		billPop.showAsDropDown(titleTv, 0, -5);
	}

	/**
	 * The lifecycle overrides below only log and defer to the base class.
	 */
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
		super.onDestroy();
	}
}
