/*
 * Shows the user's bound bank cards in a pull-to-refresh list and lets them delete one or open the
 * add screen. Each refresh clears list and reloads it from the server; the success and error
 * handlers both end in updateAdapter, which pushes list to the adapter and ends the refresh
 * animation. Deleting a card and receiving the bind-change broadcast sent after a successful bind
 * both trigger another pull refresh. Tapping a row toggles which card id the adapter treats as
 * clicked. The add button is shown only while the server returns no cards.
 */
package com.dd.finance.me.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.dd.finance.me.adapter.MeBankListAdapter;
import com.dd.finance.me.bean.MeBank;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.ylistview.YListView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定银行卡
 * 
 */
public class MeBankListActivity extends BaseActivity {
	private static final String TAG = MeBankListActivity.class.getSimpleName();

	TextView titleTv;
	Button backBtn;
	Button addBtn;
	/**
	 * Shared by the refresh listener, the response parser and the item-click handler; row taps
	 * index into it, so it must match what the adapter shows.
	 */
	ArrayList<MeBank> list;
	MeBankListAdapter adapter;
	YListView yListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.me_bank_list);
		super.onCreate(savedInstanceState);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);

		list = new ArrayList<MeBank>();

		yListView = (YListView) findViewById(R.id.yListView);
		yListView.setNoDataTips("暂无您的银行卡信息,请添加");
		yListView.setNoMoreDataTips("");
		yListView.setAutoLoadMore(true);

		adapter = new MeBankListAdapter(this);
		adapter.setData(list);
		adapter.setDelButtonClickListener(new MeBankListAdapter.DelButtonClickListener() {

			@Override
			public void clickDelete(String bankCardId) {
				BankInfoDel(bankCardId);
			}
		});

		yListView.setAdapter(adapter);
		yListView.setOnItemClickListener(itemClickListener);
		yListView.setOnRefreshListener(new YListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing here is what keeps a reload from duplicating cards, since sListener
				// only appends.
				list.clear();
				loadData();
			}
		});
		yListView.setOnLoadListener(null);
		yListView.doPullRefreshing(true, 500);

		registerBroadcastReciver();
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// List positions are one ahead of list indices, so position 1 maps to list index 0.
			MeBank bean = list.get(position - 1);
			// Tapping the already-selected card clears the selection with ""; tapping another card
			// selects it instead.
			if (bean.getId().equals(adapter.getCurrClickBankID())) {
				adapter.setCurrClickBankID("");
			} else {
				adapter.setCurrClickBankID(bean.getId());
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.addBtn) {
				startActivity(new Intent(this, MeBankAddActivity.class));
			}

		}
	}

	private void updateAdapter() {
		MyLog.e(TAG, "updateAdapter");
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		// Called after every load, success or error, so the pull-refresh indicator always stops.
		yListView.onComplete();
	}

	/**
	 * 查询是否绑定银行卡
	 */
	private void loadData() {
		net.meBankCard(sListener, eListener);
	}

	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {

					// A missing "result" becomes "-1" and is treated as failure, showing the
					// server message or "系统错误".
					int result = Tools.convertStringToInt((response.isNull("result") ? "-1"
							: response.getString("result")));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						showToast(message.equals("") ? "系统错误" : message);
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}

						JSONArray BankCardInfoList = response.isNull("BankCardInfoList") ? null : response
								.getJSONArray("BankCardInfoList");
						if (BankCardInfoList == null) {
							showToast("服务器未返回数据.");
						} else {

							// With one or more cards the add button becomes INVISIBLE, so it keeps
							// its layout space.
							if (BankCardInfoList.length() > 0) {
								addBtn.setVisibility(View.INVISIBLE);
							} else {
								addBtn.setVisibility(View.VISIBLE);
							}

							// id, bankName, cardMake and cardIcon each default to "" when null.
							for (int i = 0; i < BankCardInfoList.length(); i++) {
								JSONObject jo = BankCardInfoList.getJSONObject(i);
								MeBank bean = new MeBank();
								bean.setId(jo.isNull("id") ? "" : jo.getString("id"));
								bean.setBankName(jo.isNull("bankName") ? "" : jo.getString("bankName"));
								bean.setCardMake(jo.isNull("cardMake") ? "" : jo.getString("cardMake"));
								bean.setCardIcon(jo.isNull("cardIcon") ? "" : jo.getString("cardIcon"));
								list.add(bean);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// In finally so the adapter updates and the refresh completes even when parsing
				// throws partway, keeping any cards added before the exception.
				updateAdapter();
			}

		}
	};

	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
			// Without this the refresh started by doPullRefreshing would not end after a network
			// error.
			updateAdapter();
		}
	};

	/**
	 * 删除绑定银行卡
	 */
	private void BankInfoDel(String bankCardId) {
		showLoadingDialog();

		// Only this path shows a loading dialog; sDelListener and eDelListener both close it.
		net.BankInfoDel(bankCardId, sDelListener, eDelListener);
	}

	Response.Listener<JSONObject> sDelListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1"
							: response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						showToast(message.equals("") ? "系统错误" : message);
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}

						// A successful delete reloads through the refresh listener, which clears
						// list and fetches it again.
						yListView.doPullRefreshing(true, 500);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	Response.ErrorListener eDelListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};

	// ----------------------广播接收者-----start---------------------------------------

	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// MeBankAddActivity sends this broadcast after a successful bind, so the list reloads
			// once that screen has added a card.
			if (action.equals(MyBroadcast.meBankBindChange)) { // 是否绑定银行卡
																// 广播收到消息
				yListView.doPullRefreshing(true, 500);
			}
		}
	};

	/**
	 * 注册广播接收者
	 */
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.meBankBindChange);
		this.registerReceiver(myBR, intentFilter);
	}

	/**
	 * 注销广播接收者
	 */
	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		try {
			// unregisterReceiver throws IllegalArgumentException if the receiver was not
			// registered; the exception is ignored.
			this.unregisterReceiver(myBR);
		} catch (Exception e) {
		}
	}

	// ----------------------广播接收者-----end-----------------------------------------

	/*
	 * 生命周期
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
		unRegisterBroadcastReciver();
		super.onDestroy();
	}
}
