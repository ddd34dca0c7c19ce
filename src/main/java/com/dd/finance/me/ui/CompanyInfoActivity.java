package com.dd.finance.me.ui;

import android.os.Bundle;
import android.view.View;

import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;

/**
 * 关于我们(静态页面)
 */
public class CompanyInfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.me_company_info);
		super.onCreate(savedInstanceState);
		findViewById(R.id.backBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}
}
