/*
 * Lets the user pick a bank from a server-supplied list and bind a card number to it. On create it
 * fetches the bank list into bankCodeList, which a lazily built drop-down shows; picking an entry
 * sets currBankCode and re-evaluates whether submit is enabled, as does a textChange broadcast.
 * Submitting checks the bank, the number and its Luhn validity in that order, then sends both to
 * the server. A reply with a nonzero bindCard broadcasts the bind change and closes the screen,
 * first opening the pay-password screen when the stored flag is "0". The receiver registered in
 * onCreate is released in onDestroy.
 */
package com.dd.finance.me.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.dd.finance.account.ui.SetPayPasswordActivity;
import com.dd.finance.me.bean.MeBankCode;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.Luhn;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加银行卡
 * 
 */
public class MeBankAddActivity extends BaseActivity {
	private static final String TAG = MeBankAddActivity.class.getSimpleName();

	TextView titleTv;
	Button backBtn;

	/**
	 * Filled by the bank-code response and handed by reference to the popup on first open, so it
	 * must exist before queryBankCodeList and the first popup.
	 */
	ArrayList<MeBankCode> bankCodeList;
	MyBankCodeSpinerPopWindow bankPop;
	/**
	 * Null until the user picks a bank; bankInfoAdd and textChange both treat null as no bank
	 * chosen.
	 */
	MeBankCode currBankCode;
	Button bindBankBtn;
	MyEditText cardNoEdt;
	Button submitBtn;

	TextView errorTipsTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the view lookups in initView run against
		// this layout.
		setContentView(R.layout.me_bank_add);
		super.onCreate(savedInstanceState);


		bankCodeList = new ArrayList<MeBankCode>();
		initView();
		queryBankCodeList();

		registerBroadcastReciver();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		bindBankBtn = (Button) findViewById(R.id.bindBankBtn);
		bindBankBtn.setOnClickListener(this);
		cardNoEdt = (MyEditText) findViewById(R.id.cardNoEdt);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			// Clearing first means a tip left by an earlier failed submit disappears on any
			// filtered click, including a new submit that then sets its own tip.
			setErrorTips(""); // 首先清空提示

			if (v.getId() == R.id.backBtn) {
				finish();
			}

			else if (v.getId() == R.id.protocolTV) {
			} else if (v.getId() == R.id.bindBankBtn) {
				showBankCodePopWindows();
			} else if (v.getId() == R.id.submitBtn) {
				bankInfoAdd();
			}

		}
	}

	/**
	 * 提示错误
	 * 
	 * @param str
	 */
	private void setErrorTips(String str) {
		MyLog.e(TAG, "error=" + str);
		errorTipsTV.setText(str);
	}

	/**
	 * 查询银行卡列表
	 */
	private void queryBankCodeList() {
		showLoadingDialog();
		// The success and error listeners both close the loading dialog shown above, so it closes
		// whichever way the request ends.
		net.BankCode(sBankCodeListener, eBankCodeListener);
	}

	// 查询银行卡列表--------------------------------------------------s-----------
	Response.Listener<JSONObject> sBankCodeListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			if (response != null) {
				try {
					// A missing "result" becomes "-1", so a reply without it takes the failure
					// branch and adds no banks.
					int result = Tools.convertStringToInt((response.isNull("result") ? "-1"
							: response.getString("result")));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}

						// Each entry becomes a MeBankCode whose id and name fall back to "" when
						// null; entries are appended, not replacing anything already in the list.
						JSONArray banklist = response.isNull("banklist") ? null : response.getJSONArray("banklist");
						if (banklist != null) {
							for (int i = 0; i < banklist.length(); i++) {
								JSONObject jo = banklist.getJSONObject(i);
								MeBankCode bean = new MeBankCode();
								bean.setId(jo.isNull("id") ? "" : jo.getString("id"));
								bean.setName(jo.isNull("name") ? "" : jo.getString("name"));
								bankCodeList.add(bean);
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};
	Response.ErrorListener eBankCodeListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();

		}
	};

	// 查询银行卡列表--------------------------------------------------e-----------

	/**
	 * 绑定银行卡
	 */
	private void bankInfoAdd() {
		String cardNo = cardNoEdt.getText().toString();

		// Checks run bank first, then empty number, then Luhn, so only the first failing rule is
		// shown; e.g. no bank and an empty number shows only the bank tip.
		if (currBankCode == null) {
			setErrorTips("请选择输开户行");
		} else if (TextUtils.isEmpty(cardNo)) {
			setErrorTips("请输入银行卡号");
		} else if (!Luhn.isValid(cardNo)) {
			setErrorTips("请输入正确的银行卡号");
		} else {
			String bindBank = currBankCode.getId();
			showLoadingDialog();
			// Only the selected bank's id is sent, not its name; sBankInfoAddListener or eListener
			// handles the reply.
			net.BankInfoSet(bindBank, cardNo, sBankInfoAddListener, eListener);
		}

	}

	Response.Listener<JSONObject> sBankInfoAddListener = new Response.Listener<JSONObject>() {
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
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						if (TextUtils.isEmpty(message)) {
						} else {
						}
						// An absent bindCard reads as "0", so the reply counts as not bound and
						// the screen stays open with no toast.
						String BindCard = response.isNull("bindCard") ? "0" : response.getString("bindCard");
						int isBindCard = Tools.convertStringToInt(BindCard);// 是否绑定银行卡(0 否 1 是)
						if (isBindCard != 0) {
							showToast("银行卡绑定成功");
							MyBroadcast.sendMeBankBindChangeBroadcast(MeBankAddActivity.this);

							// The "0" case starts SetPayPasswordActivity before finishing; any
							// other stored value just finishes.
							if (prefs.getQueryBuyPassword().equals("0")) {
								Intent itt = new Intent(MeBankAddActivity.this, SetPayPasswordActivity.class);
								startActivity(itt);
								finish();
							} else {
								finish();
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			// The Volley error is reduced to a state key and looked up in HttpState's map to get
			// the text shown in the toast.
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};

	/**
	 * The positive button starts itt and finishes only when itt is non-null; with null it just
	 * dismisses, same as the negative button.
	 */
	public void showTipsDialog(String tips, final Intent itt) {
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setMessage(tips);
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (itt != null) {
					startActivity(itt);
					finish();
				}
			}
		});

		alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}

	private void showBankCodePopWindows() {
		// Built once; later calls reuse it, so its width is taken from bindBankBtn only at first
		// open.
		if (bankPop == null) {
			bankPop = new MyBankCodeSpinerPopWindow(this, bankCodeList,
					new MyBankCodeSpinerPopWindow.OnListViewItemClickListener() {
						@Override
						public void onItemClick(MeBankCode bean) {
							currBankCode = bean;
							bindBankBtn.setText(currBankCode.getName());
							textChange();
						}
					});

			bankPop.setWidth(bindBankBtn.getWidth());
		}
		// The vertical offset of -5 pulls the drop-down five pixels up so it overlaps the button's
		// bottom edge.
		bankPop.showAsDropDown(bindBankBtn, 0, -5);
	}

	// ----------------------广播接收者-----start---------------------------------------

	private void textChange() {
		// Submit is enabled only when both a bank is chosen and the card field is non-empty;
		// either missing disables it.
		if (TextUtils.isEmpty(cardNoEdt.getText().toString()) || currBankCode == null) {
			submitBtn.setEnabled(false);
		} else {
			submitBtn.setEnabled(true);
		}

	}

	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyBroadcast.textChange)) {
				textChange();
			}
		}
	};

	/**
	 * 注册广播接收者
	 */
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
		// long as the activity.
		this.registerReceiver(myBR, intentFilter);
	}

	/**
	 * 注销广播接收者
	 */
	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// unregisterReceiver throws IllegalArgumentException for a receiver not registered; the
		// catch keeps onDestroy from failing in that case.
		try {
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
