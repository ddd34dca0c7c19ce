/*
 * Second activation screen. It shows the name and ID number from an IDCardEntity passed in the
 * launching Intent under "bean", and lets the user choose one of two customer types. Submit goes
 * to toActivateIdCard, which validates the inputs and asks for confirmation. Confirming calls
 * activateIdCard, which sends the card photo and details as a PUT upload through RequestImageNet.
 * The listeners close the loading dialog, then move to ActivationStep3Activity or show an error
 * tip or toast. "Again" reopens IDCameraActivity to retake the photo.
 */
package com.dd.finance.activation.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.activation.bean.IDCardEntity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.RequestImageNet;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.RegExpValidatorUtils;
import com.mitatix.utils.tools.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivationStep2Activity extends BaseActivity {
	private static final String TAG = ActivationStep2Activity.class.getSimpleName();
	
	Button backBtn;
	Button againBtn;
	MyEditText nameEdt;
	TextView idcardEdt;
	CheckBox customerType1Box;
	CheckBox customerType2Box;
	TextView errorTipsTV;
	Button submitBtn;
	/**
	 * Performs the file upload; created in onCreate before any click can trigger it.
	 */
	RequestImageNet imgNet;
	int width = 0;
	/**
	 * Card data from the Intent, read again at submit for the image path, ID number and address.
	 */
	IDCardEntity bean;
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activation_step2);
		super.onCreate(savedInstanceState);
		
		imgNet = new RequestImageNet(this);
		bean = (IDCardEntity) getIntent().getSerializableExtra("bean");
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		
		backBtn = (Button)this.findViewById(R.id.backBtn);
		againBtn = (Button)this.findViewById(R.id.againBtn);
		
		nameEdt = (MyEditText) this.findViewById(R.id.nameEdt);
		idcardEdt = (TextView) this.findViewById(R.id.idcardEdt);
		
		customerType1Box = (CheckBox)this.findViewById(R.id.customerType1Box);
		// Cleared before the listener is attached, so no change callback runs while
		// customerType2Box is still unassigned.
		customerType1Box.setChecked(false);
		customerType1Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
	        	// The two boxes form an exclusive pair: checking one unchecks the other, while
	        	// unchecking touches nothing, so zero or one ends up selected.
	        	if(checked) {
	        		customerType2Box.setChecked(false);
	        	}
	        }
		});
		
		customerType2Box = (CheckBox)this.findViewById(R.id.customerType2Box);
		customerType2Box.setChecked(false);
		customerType2Box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if(checked) {
					customerType1Box.setChecked(false);
				}
			}
		});
		
		errorTipsTV = (TextView)this.findViewById(R.id.errorTipsTV);
		submitBtn = (Button)this.findViewById(R.id.submitBtn);
		
		backBtn.setOnClickListener(this);
		againBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		
		// Submit is switched on here only when a card entity arrived with the Intent.
		if(bean != null) {
			submitBtn.setEnabled(true);
		}
		
		nameEdt.setText(bean.getName());
		idcardEdt.setText(bean.getIdnumber());
	}
	
	/**
	 * Logs the text and shows it in the tips view; an empty string clears the tip, as onClick does
	 * before handling each accepted click.
	 */
	private void setErrorTips(String str) {
		MyLog.e(TAG, "error="+str);
		errorTipsTV.setText(str);
	}
	
	public void onClick(View v) {
		if(super.filterClick(v)) {
			setErrorTips("");
			if(v.getId() == R.id.backBtn) {
				finish();
			} else if(v.getId() == R.id.againBtn) {
				// Retake: opens the camera screen and finishes this one instead of stacking a
				// second copy of it.
				startActivity(new Intent(this, IDCameraActivity.class));
				finish();
			} else if(v.getId() == R.id.submitBtn) {
				toActivateIdCard();
			}
		}
	}

	private void toNext() {
		startActivity(new Intent(this, ActivationStep3Activity.class));
		finish();
	}
	
	/**
	 * Runs the checks in order: a name is entered and has no digit, a customer type is chosen, and
	 * the image path is non-empty. The first failing check shows its tip and returns. Only when
	 * all pass does a confirm dialog appear, whose positive button calls activateIdCard.
	 */
	private void toActivateIdCard() {
		
		String name = nameEdt.getText().toString();
		if(TextUtils.isEmpty(name)) {
			setErrorTips("请输入您的姓名");
			return;
		} else if(RegExpValidatorUtils.hasDigit(name)){
			setErrorTips("联系人姓名不能包含数字");
			return;
		}
		
		// Box 1 maps to "1001" and box 2 to "1002"; with neither checked the value stays empty and
		// the next check stops the submit.
		String customer_type = "";
		if(customerType1Box.isChecked()) {
			customer_type = "1001";
		} else if(customerType2Box.isChecked()) {
			customer_type = "1002";
		}
		if(TextUtils.isEmpty(customer_type)) {
			setErrorTips("请选择您的身份");
			return;
		}
		
		if(bean.getImgPath().equals("")) {
			setErrorTips("请拍摄您的身份证照片");
			return;
		}
		
		File currFile = new File(bean.getImgPath());
		if(currFile == null) {
			setErrorTips("请拍摄您的身份证照片");
			return;
		}
		
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setMessage("身份信息一经提交无法修改,是否确认提交?");
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activateIdCard();
			}
		});
		alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}
	
	/**
	 * Reads name and type again from the views because it runs later from the dialog callback, not
	 * with the values checked in toActivateIdCard.
	 */
	private void activateIdCard() {
		String name = nameEdt.getText().toString();
		String customer_type = "";
		if(customerType1Box.isChecked()) {
			customer_type = "1001";
		} else if(customerType2Box.isChecked()) {
			customer_type = "1002";
		}
		
		File currFile = new File(bean.getImgPath());
		Map<String, File> files = new HashMap<String, File>();
		// The photo is sent under the part name "ID_A".
		files.put("ID_A", currFile);
		
		// Starts from the base parameter map supplied by net, then adds the card fields and chosen
		// type; the three address-part fields are sent as empty strings.
		Map<String, String> params = net.getDefaultBodyParam();
		params.put("custName", name);
		params.put("custIdNbr", bean.getIdnumber());
		params.put("hukouAddress", bean.getAddress());
		params.put("customerType", customer_type);
		params.put("hukouAddressProvince", "");
		params.put("hukouAddressCity", "");
		params.put("hukouAddressDistrict", "");
		
		// The loading dialog opened here is closed in both the success and the error listener.
		showLoadingDialog();
		imgNet.addPutUploadFileRequest(RequestNet.getServer() + "upload/activateIdCard", files, params, sUploadListener, eUploadListener, null);
	}
	
	/**
	 * Parses the body as JSON; a missing "result" becomes "-1". A negative result shows the server
	 * message, or a generic system-error tip when that message is empty; zero or above goes to
	 * step 3. For example, result "-2" with an empty message shows the generic tip. An empty body
	 * only toasts, and any parse exception also shows the generic tip.
	 */
	Response.Listener<String> sUploadListener = new Response.Listener<String>() {
		public void onResponse(String response) {
			closeLoadingDialog();
			try {
				if(TextUtils.isEmpty(response)) {
					showToast("服务器未返回数据.");
				} else {
					MyLog.e(TAG, "response="+response);
					JSONObject jo = new JSONObject(response);
					int result = Tools.convertStringToInt(jo.isNull("result") ? "-1" : jo.getString("result"));
					String message = jo.isNull("message") ? "" : jo.getString("message");
					if(result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						toNext();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				setErrorTips("系统错误");
			}
		}
	};

	/**
	 * Turns the Volley error into a state key with VolleyErrorHelper and toasts the text HttpState
	 * maps to that key; a null error only closes the loading dialog.
	 */
	Response.ErrorListener eUploadListener = new Response.ErrorListener() {
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			if(error != null) {
				String state = VolleyErrorHelper.getMessage(error);
				String errorMsg = HttpState.getHttpStateMap().get(state);
				MyLog.e(TAG, "state:"+state+"===errorMsg:"+errorMsg);
				showToast(errorMsg);
			}
		}
	};
	
	/**
	 * One-button dialog with the given text; confirming dismisses it and also finishes this
	 * screen.
	 */
	public void showTipsDialog(String tips) {
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setMessage(tips);
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alertBuilder.create().show();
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
		super.onDestroy();
	}
}
