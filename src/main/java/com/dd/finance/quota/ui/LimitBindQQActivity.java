package com.dd.finance.quota.ui;

import com.dd.finance.R;

/**
 * QQ认证：与支付宝认证同一流程，成功后返回 RESULT_OK 和 "flag"=true
 */
public class LimitBindQQActivity extends LimitBindAlipayActivity {

	public LimitBindQQActivity() {
		super(R.layout.quota_uplimit_bindqq, R.id.qqAccountEdt, R.id.qqPassEdt, "qqUUID", "QQ");
	}

	@Override
	void send(String account, String password) {
		net.BindQQ(uuid, account, password, sListener, eListener);
	}
}
