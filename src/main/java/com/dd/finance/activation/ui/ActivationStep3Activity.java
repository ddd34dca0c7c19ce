/*
 * Third activation screen, which step 2 opens after the upload succeeds. It shows the
 * activation_step3 layout and handles two buttons through onClick. Back closes the screen. Submit
 * opens ActivationStep4Activity and finishes this one, so pressing back on step 4 does not return
 * here.
 */
package com.dd.finance.activation.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.tools.MyLog;

public class ActivationStep3Activity extends BaseActivity {
	private static final String TAG = ActivationStep3Activity.class.getSimpleName();
	
	Button backBtn;
	Button submitBtn;
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activation_step3);
		super.onCreate(savedInstanceState);
		
		backBtn = (Button)this.findViewById(R.id.backBtn);
		submitBtn = (Button)this.findViewById(R.id.submitBtn);
		
		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		// Both buttons act only when the inherited filterClick accepts the click.
		if(super.filterClick(v)) {
			if(v.getId() == R.id.backBtn) {
				finish();
			} else if(v.getId() == R.id.submitBtn) {
				startActivity(new Intent(this, ActivationStep4Activity.class));
				finish();
			}
		}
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
