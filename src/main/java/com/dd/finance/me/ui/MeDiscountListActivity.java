/*
 * Shows a two-row list of the user's discount counts in a pull-to-refresh YListView. onCreate
 * binds an adapter to the list field and starts a pull refresh. The refresh clears the list and
 * calls loadData. On success sListener appends one row built from the "djb" field and one from the
 * "mxb" field. Both the success and error listeners end in updateAdapter, which redraws the list
 * and completes the refresh.
 */
package com.dd.finance.me.ui;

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
import com.dd.finance.me.adapter.MeDiscountListAdapter;
import com.dd.finance.me.bean.MeDiscount;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.diy.ylistview.YListView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONObject;

public class MeDiscountListActivity extends BaseActivity
{
	private static final String TAG = MeDiscountListActivity.class.getSimpleName();
	Button backBtn;
	TextView titleTv;
	YListView yListView;
	MeDiscountListAdapter adapter;
	/**
	 * Single list instance shared by the adapter, the refresh callback and the response listener.
	 */
	ArrayList<MeDiscount> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.me_discount_list);
		super.onCreate(savedInstanceState);
		
		backBtn = (Button) findViewById(R.id.backBtn);

		backBtn.setOnClickListener(this);
		
		list=new ArrayList<MeDiscount>();
		
		yListView = (YListView) findViewById(R.id.yListView);
		yListView.setNoDataTips("暂无您的银行卡信息,请添加");
		yListView.setNoMoreDataTips("");
		yListView.setAutoLoadMore(true);
		// 设置监听器
		adapter = new MeDiscountListAdapter(this);
		adapter.setData(list);
		yListView.setAdapter(adapter);
		yListView.setOnItemClickListener(itemClickListener);
		yListView.setOnRefreshListener(new YListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Clearing first makes each refresh rebuild exactly the two rows instead of
				// appending duplicates.
				list.clear();
				loadData();
			}
		});
		// No load-more listener is set, so rows come only from refreshes.
		yListView.setOnLoadListener(null);
		// Starts the first refresh programmatically, so onRefresh performs the initial load.
		yListView.doPullRefreshing(true, 500);
	}
	
	@Override
	public void onClick(View v)
	{
		if (super.filterClick(v))
		{
			if (v.getId() == R.id.backBtn)
			{
				this.finish();
			}
		}
	}
	
	/**
	 * item单击事件
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Maps the clicked view position to a list index by subtracting one, e.g. position 1
			// gives the first row.
			MeDiscount mb = list.get(position - 1);

		}
	};
	
	
	/**
	 * Pushes the list to the adapter, notifies it and calls onComplete on the list view; it runs
	 * on every response path.
	 */
	private void updateAdapter(){
		MyLog.e(TAG, "updateAdapter");
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		yListView.onComplete();
	}
	
	/**
	 * 网络访问回调
	 */

	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>()
	{
		@Override
		public void onResponse(JSONObject response)
		{
			closeLoadingDialog();

			try
			{
				if (response == null)
				{
				}
				else
				{
					// A missing "result" field becomes "-1" and is treated as a failure.
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0)
					{
						// Returning still runs the finally block, so the refresh completes with
						// the cleared, empty list.
						return;
					}
					else
					{
						if (!TextUtils.isEmpty(message))	showToast(message);
						
						String djb = Tools.formatMoney(response.isNull("djb") ? "" : response.getString("djb"));
						String mxb = Tools.formatMoney(response.isNull("mxb") ? "" : response.getString("mxb"));
						
						
						// Rows are always added in the same order, the "djb" row first and the
						// "mxb" row second.
						MeDiscount bean = new MeDiscount();
						bean.setName("点点金币");
						bean.setCnt(djb);
						list.add(bean);
						
						bean = new MeDiscount();
						bean.setName("免息红包");
						bean.setCnt(mxb);
						list.add(bean);
					}
				}
			}
			catch (Exception e)
			{
				// An exception after the first add can leave only one row, which is still shown by
				// the finally block.
				e.printStackTrace();
			}
			finally{
				updateAdapter();
			}
		}
	};

	/**
	 * 网络连接出错
	 */
	Response.ErrorListener eListener = new Response.ErrorListener()
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
			// The error path also calls updateAdapter, so the refresh finishes with whatever the
			// list holds.
			updateAdapter();
		}
	};

	private void loadData(){
		// Called only from onRefresh, after the list has been cleared.
		net.Discount(sListener, eListener);
	}
	
	
	@Override
	public void onStart()
	{
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop()
	{
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
	}
}
