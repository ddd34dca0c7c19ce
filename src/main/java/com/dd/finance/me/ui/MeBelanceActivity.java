/*
 * Shows the user's account balance fetched from the server and gates the recharge and withdraw
 * screens on that result. onCreate disables both buttons, then loadData shows a loading dialog and
 * requests the balance. Either sListener or eListener closes the dialog and either fills in the
 * balance and enables buttons, or shows an error text via setErrorTips. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy reloads the balance whenever a recharge or
 * withdrawal change is broadcast.
 */
package com.dd.finance.me.ui;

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
import com.dd.finance.quota.ui.RechargeActivity;
import com.dd.finance.quota.ui.WithdrawalsActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class MeBelanceActivity extends BaseActivity
{
	private static final String TAG = MeBelanceActivity.class.getSimpleName();
	Button backBtn;
	TextView balanceTv;
	Button rechargeBtn,withdrawBtn;
	
	/**
	 * Formatted balance from the last successful response; null until one arrives, and read again
	 * at withdraw-click time.
	 */
	String currentBalance;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.me_balance);
		super.onCreate(savedInstanceState);

		
		backBtn = (Button) findViewById(R.id.backBtn);
		balanceTv=(TextView) findViewById(R.id.balanceTv);
		rechargeBtn=(Button) findViewById(R.id.rechargeBtn);
		withdrawBtn=(Button) findViewById(R.id.withdrawBtn);

		// Both buttons stay disabled until a successful response, so no action starts before the
		// balance is known.
		rechargeBtn.setEnabled(false);
		withdrawBtn.setEnabled(false);
		
		backBtn.setOnClickListener(this);
		rechargeBtn.setOnClickListener(this);
		withdrawBtn.setOnClickListener(this);
		
		loadData();
		registerBroadcastReciver();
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
			else if(v.getId() == R.id.rechargeBtn){
				startActivity(new Intent(MeBelanceActivity.this,RechargeActivity.class));
			}
			else if(v.getId() == R.id.withdrawBtn){
				// Repeats the balance check at click time even though the button is only enabled
				// for a positive balance.
				if(Tools.convertStringToDouble(currentBalance)>0){
					startActivity(new Intent(MeBelanceActivity.this,WithdrawalsActivity.class));
				}else{
					showToast("您当前的账户余额为0,不能提现.");
				}
				
			}
		}
	}
	
	/**
	 * Shared failure path: puts the message where the balance would be and disables both actions.
	 */
	private void setErrorTips(String errorMsg){
		balanceTv.setText(errorMsg);
		rechargeBtn.setEnabled(false);
		withdrawBtn.setEnabled(false);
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
					showToast("服务器未返回数据.");
				}
				else
				{
					// A missing "result" field becomes "-1", so it falls into the failure branch
					// below.
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					String checkAmount = response.isNull("checkAmount") ? "" : response.getString("checkAmount");
					int checkAmountInt = Tools.convertStringToInt(response.isNull("checkAmount") ? "-1" : response.getString("checkAmount"));
					// Any negative code is a failure; 0 and above count as success, e.g. "-2"
					// shows the server message, or the fixed fallback text if it is empty.
					if (result < 0)
					{
						setErrorTips(message.equals("") ? "系统错误" : message);
					}
					else
					{
						// A non-empty message is still shown as a toast on success.
						if (!TextUtils.isEmpty(message))	showToast(message);
						
						currentBalance = Tools.formatMoney(response.isNull("currentBalance") ? "" : response.getString("currentBalance"));
						balanceTv.setText("¥ "+currentBalance);
						rechargeBtn.setEnabled(true);
						
						// Withdraw is allowed only for a positive balance, e.g. a balance that
						// formats to "0.00" converts to 0 and leaves the button disabled.
						if(Tools.convertStringToDouble(currentBalance)>0){
							withdrawBtn.setEnabled(true);
						}else{
							withdrawBtn.setEnabled(false);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception while reading the JSON is reported with one fixed failure text.
				setErrorTips("查询余额失败.");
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
			// Translates the Volley error text into a display message through the shared HttpState
			// lookup table.
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			setErrorTips(errorMsg);
		}
	};

	/**
	 * 注册广播接收器
	 */
	private void registerBroadcastReciver()
	{
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.rechargeChange);
		intentFilter.addAction(MyBroadcast.withdrawalsChange);
		// Must be paired with the unregister call in onDestroy.
		registerReceiver(myBR, intentFilter);
	}

	/**
	 * 取消注册广播接收器
	 */
	private void unRegisterBroadcastReciver()
	{
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		try
		{
			// Exceptions are swallowed so that calling this when the receiver is not registered
			// does not crash the teardown.
			unregisterReceiver(myBR);
		}
		catch (Exception e)
		{
		}
	}

	private void loadData(){
		// The dialog opened here is closed by whichever of sListener or eListener runs.
		showLoadingDialog();
		net.meBalance(sListener, eListener);
	}
	
	/**
	 * 广播接收器
	 */
	BroadcastReceiver myBR = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Each matching broadcast re-runs the whole request, which resets the text and both
			// button states.
			if(action.equals(MyBroadcast.rechargeChange)||action.equals(MyBroadcast.withdrawalsChange)){
				loadData();
			}
		}
	};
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
		// Unregistering here stops broadcasts from triggering loadData after the activity is gone.
		unRegisterBroadcastReciver();
		super.onDestroy();
	}
}
