/*
 * Home screen with four bottom tabs. Each click that passes the base class's click filter opens
 * the matching screen. A version check starts once, when the activity is first created.
 */
package com.dd.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dd.finance.bill.ui.BillListActivity;
import com.dd.finance.borrow.ui.BorrowMainActivity;
import com.dd.finance.find.ui.FindMainActivity;
import com.dd.finance.me.ui.MeMainActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.net.VersionBean;

/**
 * 首页：底部四个标签（借款、账单、发现、我的），点击打开对应界面；启动时检查版本
 */
public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);

		findViewById(R.id.borrowTab).setOnClickListener(this);
		findViewById(R.id.billTab).setOnClickListener(this);
		findViewById(R.id.financialTab).setOnClickListener(this);
		findViewById(R.id.accountTab).setOnClickListener(this);

		// This is null only on a fresh start, so an activity recreated after rotation or a process
		// restore does not check the version again.
		if (savedInstanceState == null) {
			new VersionBean(this).startUpdateVersion(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			openTab(v.getId());
		}
	}

	private void openTab(int id) {
		// Borrow is the fallback, so borrowTab and any unmatched id open BorrowMainActivity.
		Class<?> cls = BorrowMainActivity.class;
		if (id == R.id.billTab) {
			cls = BillListActivity.class;
		} else if (id == R.id.financialTab) {
			cls = FindMainActivity.class;
		} else if (id == R.id.accountTab) {
			cls = MeMainActivity.class;
		}
		startActivity(new Intent(this, cls));
	}
}
