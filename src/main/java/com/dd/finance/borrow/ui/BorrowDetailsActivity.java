/*
 * Shows borrow records page by page in a pull-to-refresh expandable list, where each group is a
 * BorrowListBean carrying its repayment plans. A pull refresh resets page to 1 and clears datas,
 * and load-more increments page; both then call LoadBorrowDetails, whose JSON reply
 * sDetailsListener parses and appends to datas, the list shared with the adapter. Both response
 * listeners end in updateAdapter, which redraws the list and tells it the load has finished. A
 * repayment broadcast and each onResume restart the list through a pull refresh, and tapping repay
 * in a row opens RepaymentStep1Activity.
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
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.borrow.adapter.BorrowExpandableListAdapter;
import com.dd.finance.borrow.bean.BorrowListBean;
import com.dd.finance.borrow.bean.BorrowPlanListBean;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.pulltorefresh.PullableExpandableListV;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BorrowDetailsActivity extends BaseActivity
{
	private final static String TAG = BorrowDetailsActivity.class.getSimpleName();
	
	Button backBtn;
	TextView titleTv;
	
	PullableExpandableListV borrowExpandList;
	/**
	 * The adapter and the expand listener share this list. Each response appends to it, so pages
	 * accumulate, and only a pull refresh or onResume empties it.
	 */
	ArrayList<BorrowListBean> datas;
	private ArrayList<BorrowPlanListBean> plans;
	String totalAmount;
	
	BorrowExpandableListAdapter adapter;
	
	/**
	 * page starts at 1 and is sent with limit on each request; for example, after two load-mores
	 * page is 3, sent with limit 10.
	 */
	int page = 1, limit = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.borrow_details_list);
		super.onCreate(savedInstanceState);
		
		datas = new ArrayList<BorrowListBean>();
		
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setOnClickListener(this);
		
		borrowExpandList = (PullableExpandableListV) findViewById(R.id.borrowExpandList);
		borrowExpandList.setNoDataTips("暂无您的账单信息");
		borrowExpandList.setNoMoreDataTips("账单数据已经加载完毕");
		borrowExpandList.setAutoLoadMore(false);
		
		adapter = new BorrowExpandableListAdapter(this, new BorrowExpandableListAdapter.OnRepaymentClickListener()
		{
			@Override
			public void repayment(String contractId, String planId, String billMonth)
			{
				Bundle b = new Bundle();
				b.putString("contractId", contractId);
				b.putString("planId", planId);
				// An empty planId sends RepaymentType 0 with the bill month; any other planId
				// sends RepaymentType 1 and an empty billMonth.
				if(planId.equals(""))
				{
					b.putString("RepaymentType", "0");
					b.putString("billMonth", billMonth);
				}
				else
				{
					b.putString("RepaymentType", "1");
					b.putString("billMonth", "");
				}
				Intent itt = new Intent(BorrowDetailsActivity.this, RepaymentStep1Activity.class);
				itt.putExtras(b);
				startActivity(itt);
			}
		});
		
		adapter.setDatas(datas);
		borrowExpandList.setAdapter(adapter);
		
		// Only one group stays open; items with a single tenor or no valid id are kept collapsed
		borrowExpandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				// Every other group is collapsed, so opening one closes the previous one; for
				// example, a row whose tenor was missing in the JSON was given "0" and so closes
				// again at once.
				for (int i = 0; i < datas.size(); i++)
				{
					if (groupPosition != i)
					{
						borrowExpandList.collapseGroup(i);
					}
					else
					{
						BorrowListBean bean = datas.get(groupPosition);
						if (Tools.convertStringToInt(bean.getTenor()) <= 1 || TextUtils.isEmpty(bean.getId()) || bean.getId().equals("0"))
						{
							borrowExpandList.collapseGroup(i);
						}
					}
				}
			}
		});
		
		borrowExpandList.setOnRefreshListener(new PullableExpandableListV.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Clearing and notifying before the request empties the list on screen at once,
				// and resetting page makes the reload start from the first page.
				page = 1;
				datas.clear();
				adapter.notifyDataSetChanged();
				
				LoadBorrowDetails();
			}
		});
		borrowExpandList.setOnLoadListener(new PullableExpandableListV.OnLoadMoreListener()
		{
			@Override
			public void onLoadMore()
			{
				// page is raised before the request, so the response is appended after the rows
				// already in datas.
				page++;
				
				LoadBorrowDetails();
			}
		});
		
		registerBroadcastReciver();
	}
	
	@Override
	public void onClick(View v)
	{
		if (!super.filterClick(v))
		{
			return;
		}
		switch (v.getId())
		{
			case R.id.backBtn:
			{
				finish();
			}
				break;
			default:
			{
			
			}
				break;
		}
	}
	
	Response.Listener<JSONObject> sDetailsListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			closeLoadingDialog();
			// A null response still goes through updateAdapter, so the list leaves its refreshing
			// state.
			if (response == null)
			{
				updateAdapter();
			}
			else
			{
				int result = -1;
				try
				{
					// A missing result becomes -1, and any negative result returns early; the
					// finally block below still runs updateAdapter.
					result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					
					if (result < 0)
					{
						return;
					}
					if (!TextUtils.isEmpty(message))
					{
						showToast(message);
					}

					// Without an items array nothing is added, and the finally block still
					// refreshes the list.
					JSONArray jArr = response.isNull("items") ? null : response.getJSONArray("items");
					if(jArr == null){
						return;
					}
					for (int i = 0; i < jArr.length(); i++)
					{
						JSONObject jo = jArr.getJSONObject(i);
						
						BorrowListBean bean = new BorrowListBean();
						bean.setId(jo.isNull("id") ? "" : jo.getString("id"));
						bean.setProductType(jo.isNull("productType") ? "" : jo.getString("productType"));
						bean.setDescription(jo.isNull("description") ? "" : jo.getString("description"));
						bean.setStatus(jo.isNull("status") ? "" : jo.getString("status"));
						bean.setStatusInfo(jo.isNull("statusInfo") ? "" : jo.getString("statusInfo"));
						bean.setHtStatusInfo(jo.isNull("htStatusInfo") ? "" : jo.getString("htStatusInfo"));
						bean.setAmount(Tools.formatMoney(jo.isNull("amount") ? "" : jo.getString("amount")));
						// A missing tenor becomes "0", which the expand listener treats as not
						// expandable; the other missing text fields become empty strings.
						bean.setTenor(jo.isNull("tenor") ? "0" : jo.getString("tenor"));
						bean.setStartDate(jo.isNull("startDate") ? "" : jo.getString("startDate"));
						bean.setPaymentDate(jo.isNull("paymentDate") ? "" : jo.getString("paymentDate"));
						
						// Each item gets a new list, so every bean keeps its own plans instead of
						// sharing the field's last value.
						plans = new ArrayList<BorrowPlanListBean>();
						JSONArray jpArr = jo.isNull("ppiList") ? null : jo.getJSONArray("ppiList");
						if(jpArr != null && jpArr.length() > 0){
							for (int j = 0; j < jpArr.length(); j++)
							{
								JSONObject jp = jpArr.getJSONObject(j);
								
								BorrowPlanListBean pbean = new BorrowPlanListBean();
								pbean.setId(jp.isNull("id") ? "" : jp.getString("id"));
								pbean.setStatus(jp.isNull("status") ? "" : jp.getString("status"));
								pbean.setStatusInfo(jp.isNull("statusInfo") ? "" : jp.getString("statusInfo"));
								pbean.setAmount(Tools.formatMoney(jp.isNull("amount") ? "" : jp.getString("amount")));
								pbean.setPaymentDate(jp.isNull("paymentDate") ? "" : jp.getString("paymentDate"));
								pbean.setTenor(jp.isNull("tenor") ? "0" : jp.getString("tenor"));
								
								plans.add(pbean);
							}
						}
						bean.setPlans(plans);
						datas.add(bean);
					}
					totalAmount = response.isNull("totalAmount") ? "" : response.getString("totalAmount");
				}
				catch (Exception e)
				{
					// If parsing fails partway, the beans added before the failure stay in datas
					// and are still shown by updateAdapter.
					e.printStackTrace();
				}
				finally
				{
					updateAdapter();
				}
			}
		}
	};
	/**
	 * Failures are only logged, with the Volley error message looked up in HttpState's map;
	 * updateAdapter then ends the refresh or load-more state.
	 */
	Response.ErrorListener eDetailsListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			
			updateAdapter();
		}
	};
	
	/**
	 * Runs at the end of every response path; onComplete tells the list that its pending refresh
	 * or load-more has finished.
	 */
	private void updateAdapter(){
		MyLog.e(TAG, "updateAdapter");
		adapter.setDatas(datas);
		adapter.notifyDataSetChanged();
		
		borrowExpandList.onComplete();
	}
	
	private void LoadBorrowDetails()
	{
		// The current page and limit go out with both listeners, so each reply lands in
		// sDetailsListener or eDetailsListener.
		net.BorrowDetails(page, limit, sDetailsListener, eDetailsListener);
	}
	
	BroadcastReceiver myBR = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A repayment broadcast reloads the list from page 1, as a pull refresh does.
			if (action.equals(MyBroadcast.repayment))
			{
				borrowExpandList.doPullRefreshing(true, 500);
			}
		}
	};
	
	private void registerBroadcastReciver()
	{
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.repayment);
		// Registered in onCreate and unregistered in onDestroy, so repayment broadcasts reach the
		// activity for its whole life, including while it is paused or stopped.
		registerReceiver(myBR, intentFilter);
	}
	
	private void unRegisterBroadcastReciver()
	{
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// Exceptions from unregistering, such as IllegalArgumentException when the receiver is not
		// registered, are swallowed so onDestroy still reaches super.onDestroy.
		try
		{
			unregisterReceiver(myBR);
		}
		catch (Exception e)
		{
		}
	}
	
	public void onStart()
	{
		MyLog.e(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		MyLog.e(TAG, "onResume");
		// Each return to the screen drops the loaded rows and asks the list to start a pull
		// refresh; updateAdapter shows the empty list until the new response arrives.
		datas.clear();
		borrowExpandList.doPullRefreshing(true, 500);
		updateAdapter();
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		MyLog.e(TAG, "onPause");
		super.onPause();
	}
	
	public void onStop()
	{
		MyLog.e(TAG, "onStop");
		super.onStop();
	}
	
	protected void onDestroy()
	{
		MyLog.e(TAG, "onDestroy");
		unRegisterBroadcastReciver();
		super.onDestroy();
	}
}
