/*
 * Exercises the balance, recharge, withdrawal and credit-line screens through Robolectric against
 * the server behind server.baseUrl(). Tests set up money and cards either through the screens or
 * directly with RequestNet calls wrapped in call, and complete payments with server.payOrder.
 * returnFrom then follows the payment page's return link the way the WebView client would.
 * newestBill reads the bill list to see what the server recorded. limitPage builds the credit-line
 * page as an ActivityController, so that bind can pause it, run the binding form, hand back the
 * form's result and resume it.
 */
package com.dd.finance.quota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.R;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.bill.bean.BillListBean;
import com.dd.finance.bill.ui.BillListActivity;
import com.dd.finance.find.ui.FindMainActivity;
import com.dd.finance.me.ui.MeBelanceActivity;
import com.dd.finance.me.ui.MeMainActivity;
import com.dd.finance.quota.ui.LimitBindAlipayActivity;
import com.dd.finance.quota.ui.LimitBindQQActivity;
import com.dd.finance.quota.ui.LimitMainActivity;
import com.dd.finance.quota.ui.RechargeActivity;
import com.dd.finance.quota.ui.RechargeWebViewActivity;
import com.dd.finance.quota.ui.WithdrawalsActivity;
import com.mitatix.utils.diy.RoundProgressBar;
import com.mitatix.utils.net.RequestNet;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class QuotaTest extends AppTestBase {
	/**
	 * Bound through BuyPasswordBind, which the server accepts once per account, only with at least
	 * six characters and only when it differs from the login password.
	 */
	private static final String PAY_PASSWORD = "246810";

	private RequestNet net() {
		// A new RequestNet is built on the application context for each call.
		return new RequestNet(RuntimeEnvironment.getApplication());
	}

	/** A bank card and a pay password, set through the app's network calls. */
	private void cardAndPayPassword() {
		// Binds the card over the network; its last four digits, 7894, are what the withdrawal
		// form later shows after the bank name.
		call((l, e) -> net().BankInfoSet("ICBC", "6222021234567894", l, e));
		// A second bind on the same account is refused, so this helper can run only once per
		// account.
		call((l, e) -> net().BuyPasswordBind(PAY_PASSWORD, l, e));
	}

	private String page(String url) throws Exception {
		// Unlike MeTest's page, there is no status check here; openStream throws on an error
		// response, which fails the test.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** From the balance page to the payment page of a recharge of amount. */
	private RechargeWebViewActivity rechargePage(MeBelanceActivity balance, String amount) {
		click(balance, R.id.rechargeBtn);
		RechargeActivity form = next(RechargeActivity.class);
		type(form, R.id.amountEdt, amount);
		click(form, R.id.submitBtn);
		// awaitNext waits for the recharge request to answer before the payment page starts, and
		// the form finishes itself.
		RechargeWebViewActivity web = awaitNext(RechargeWebViewActivity.class);
		assertTrue(form.isFinishing());
		assertEquals("充值", text(web, R.id.titleTv));
		return web;
	}

	/** Follows the payment page's return link as the WebView would; returns the order number. */
	private String returnFrom(RechargeWebViewActivity web, boolean pay) throws Exception {
		WebView view = (WebView) web.findViewById(R.id.webView);
		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "pay/"));
		// The order number is the last path segment: for base/pay/X12 it is X12.
		String orderNo = url.substring(url.lastIndexOf('/') + 1);
		if (pay) {
			// Paying on the server before the page is fetched makes the page show 已支付; without it
			// the order stays unpaid.
			assertTrue(server.payOrder(orderNo));
		}
		String html = page(url);
		assertTrue(html, html.contains(pay ? "已支付" : "未支付"));
		// With (?s) the dots cross line breaks, and the greedy leading .* captures the last href
		// in the page. If the page has no href, the text is left whole and the next assertion
		// fails, printing it.
		String back = html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
		assertTrue(back, back.contains("front/account/dcity/return_url"));
		// Robolectric's WebView follows no links, so the client's override is called directly; the
		// app's client handles the return URL by finishing the screen.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, back);
		assertTrue(web.isFinishing());
		return orderNo;
	}

	/** The newest bill, as the bill list shows it. */
	private BillListBean newestBill() {
		BillListActivity bills = launch(BillListActivity.class);
		ListView list = (ListView) bills.findViewById(R.id.yListView);
		// The wait passes once the list holds more items than its header and footer views, meaning
		// at least one bill. The first item after the headers is taken as the newest, so this
		// relies on the list putting newest first.
		waitFor(() -> {
			pass(100);
			return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
		});
		return (BillListBean) list.getAdapter().getItem(list.getHeaderViewsCount());
	}

	/**
	 * An unpaid return leaves the balance at zero. A paid one raises it, enables withdrawal, and
	 * records a T1 bill with the amount and with the order number as its reference.
	 */
	@Test
	public void rechargeOpensThePaymentPageAndOnlyAPaidOrderRaisesTheBalance() throws Exception {
		newUser("1001");
		MeBelanceActivity balance = launch(MeBelanceActivity.class);
		waitFor(() -> text(balance, R.id.balanceTv).equals("¥ 0.00"));
		assertTrue(balance.findViewById(R.id.rechargeBtn).isEnabled());
		// With a zero balance nothing can be withdrawn, so withdraw starts disabled.
		assertFalse(balance.findViewById(R.id.withdrawBtn).isEnabled());

		returnFrom(rechargePage(balance, "100.50"), false);
		// Half a second of looper time gives any refresh the chance to show a wrong balance before
		// the check.
		pass(500);
		assertEquals("¥ 0.00", text(balance, R.id.balanceTv));

		// A second recharge creates a new order, so the unpaid order above stays unpaid.
		String orderNo = returnFrom(rechargePage(balance, "100.50"), true);
		waitFor(() -> text(balance, R.id.balanceTv).equals("¥ 100.50"));
		assertTrue(balance.findViewById(R.id.withdrawBtn).isEnabled());
		BillListBean bill = newestBill();
		assertEquals("T1", bill.getStatus());
		assertEquals("100.50", bill.getTransactionAmount());
		assertEquals(orderNo, bill.getReferenceNumber());
	}

	/**
	 * The form checks the amount's format itself, allowing at most two decimals, and shows the
	 * server's range refusal as a toast while staying open.
	 */
	@Test
	public void rechargeFormChecksTheAmountAndShowsTheServersRefusal() throws Exception {
		newUser("1001");
		RechargeActivity form = launch(RechargeActivity.class);
		assertFalse(form.findViewById(R.id.submitBtn).isEnabled());
		// Any non-empty text enables submit; three decimals fail the format check at once.
		type(form, R.id.amountEdt, "12.345");
		assertTrue(form.findViewById(R.id.submitBtn).isEnabled());
		click(form, R.id.submitBtn);
		assertEquals("请输入正确的金额(格式0.00)", text(form, R.id.errorTipsTV));
		// 0.5 passes the format check but is below the 1.00 minimum, so the server refuses it.
		type(form, R.id.amountEdt, "0.5");
		click(form, R.id.submitBtn);
		waitFor(() -> "单笔充值金额须在1.00至50000.00元之间".equals(toast()));
		assertFalse(form.isFinishing());
		type(form, R.id.amountEdt, "");
		assertFalse(form.findViewById(R.id.submitBtn).isEnabled());
	}

	/**
	 * A 100.00 balance with a 2.00 fee leaves 98.00 to withdraw. Taking 50.00 deducts 52.00 and
	 * leaves 48.00, and the T3 bill records the 52.00 including the fee.
	 */
	@Test
	public void withdrawalTakesTheAmountAndTheFeeFromTheBalanceAndRecordsIt() throws Exception {
		String mobile = newUser("1001");
		cardAndPayPassword();
		// The recharge order is made over the network and paid on the server, so the balance
		// starts at 100.00 without using the payment page.
		server.payOrder(call((l, e) -> net().ReCharge("100.00", l, e)).getString("orderNo"));
		MeBelanceActivity balance = launch(MeBelanceActivity.class);
		waitFor(() -> text(balance, R.id.balanceTv).equals("¥ 100.00"));
		click(balance, R.id.withdrawBtn);
		WithdrawalsActivity w = next(WithdrawalsActivity.class);
		waitFor(() -> text(w, R.id.canBalanceTV).equals("可提现金额:98.00元"));
		assertEquals("手续费:2.00元", text(w, R.id.feesTV));
		chooseCard(w);
		assertEquals("工商银行(7894)", text(w, R.id.bindBankBtn));
		type(w, R.id.amountEdt, "50.00");
		// The server sends the code only to the account's own mobile, and smsCode reads it back.
		click(w, R.id.getCodeBtn);
		waitFor(() -> "验证码已发送至您的手机".equals(toast()));
		type(w, R.id.randcodeEdt, server.smsCode(mobile));
		type(w, R.id.buyPasswordEdt, PAY_PASSWORD);
		assertTrue(w.findViewById(R.id.submitBtn).isEnabled());
		click(w, R.id.submitBtn);
		waitFor(w::isFinishing);
		waitFor(() -> text(balance, R.id.balanceTv).equals("¥ 48.00"));
		BillListBean bill = newestBill();
		assertEquals("T3", bill.getStatus());
		assertEquals("52.00", bill.getTransactionAmount());
	}

	/**
	 * Taps the first card of the card drop-down with a null view, so this works only while the
	 * item listener uses the position and not the view.
	 */
	private void chooseCard(WithdrawalsActivity w) {
		click(w, R.id.bindBankBtn);
		ListView cards = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		cards.performItemClick(null, 0, 0);
	}

	/**
	 * The form's own refusals appear in the tip text at once. The wrong pay password and then the
	 * wrong code are refused by the server, hence the waits.
	 */
	@Test
	public void withdrawalChecksTheFormAndShowsTheServersRefusals() throws Exception {
		String mobile = newUser("1001");
		cardAndPayPassword();
		server.payOrder(call((l, e) -> net().ReCharge("10.00", l, e)).getString("orderNo"));
		WithdrawalsActivity w = launch(WithdrawalsActivity.class);
		// A 10.00 balance less the 2.00 fee leaves 8.00 to withdraw.
		waitFor(() -> text(w, R.id.canBalanceTV).equals("可提现金额:8.00元"));
		type(w, R.id.amountEdt, "5.00");
		click(w, R.id.getCodeBtn);
		// The card is checked first: 5.00 is a valid amount, yet the missing card is reported.
		assertEquals("请选择您的银行卡", text(w, R.id.errorTipsTV));
		chooseCard(w);
		type(w, R.id.amountEdt, "8.01");
		click(w, R.id.getCodeBtn);
		// 8.01 is one cent above the 8.00 that can be withdrawn.
		assertEquals("您申请的提现金额已经超过可提现金额", text(w, R.id.errorTipsTV));
		type(w, R.id.amountEdt, "5.001");
		click(w, R.id.getCodeBtn);
		// Three decimals fail the format check even though the amount is within the balance.
		assertEquals("请输入正确的金额(格式0.00)", text(w, R.id.errorTipsTV));
		type(w, R.id.amountEdt, "5.00");
		click(w, R.id.getCodeBtn);
		waitFor(() -> "验证码已发送至您的手机".equals(toast()));
		// After sending, the code button stays disabled, so the later submits use this same code.
		assertFalse(w.findViewById(R.id.getCodeBtn).isEnabled());
		type(w, R.id.randcodeEdt, server.smsCode(mobile));
		// A correct code with a wrong pay password yields the password error.
		type(w, R.id.buyPasswordEdt, "999999");
		click(w, R.id.submitBtn);
		waitFor(() -> text(w, R.id.errorTipsTV).equals("交易密码错误"));
		// Picks a code sure to differ from the one sent: 111111 when the sent code is 000000,
		// otherwise 000000.
		type(w, R.id.randcodeEdt, "000000".equals(server.smsCode(mobile)) ? "111111" : "000000");
		type(w, R.id.buyPasswordEdt, PAY_PASSWORD);
		click(w, R.id.submitBtn);
		waitFor(() -> text(w, R.id.errorTipsTV).equals("验证码错误"));
		assertFalse(w.isFinishing());
	}

	/** Opens the credit line page from a row of another screen, as a controller (to resume it later). */
	private ActivityController<LimitMainActivity> limitPage(Activity from, int row) {
		// The intent is taken from the application's queue of started activities, which also
		// removes it.
		click(from, row);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LimitMainActivity.class.getName(), i.getComponent().getClassName());
		// setup creates, starts and resumes the page from that intent, and the controller lets
		// bind pause and resume it around a binding.
		return Robolectric.buildActivity(LimitMainActivity.class, i).setup();
	}

	/**
	 * A 1000.00 loan on a 4000.00 line leaves 3000.00 available, and 3000/4000 gives 75 on the
	 * round bar. Neither binding is done yet, and the find page's raise-limit button opens the
	 * same page.
	 */
	@Test
	public void creditLinePageShowsWhatIsAvailableOfTheLine() throws Exception {
		newUser("1001");
		cardAndPayPassword();
		// The card's id is read from the first entry of the card list answer.
		String card = call((l, e) -> net().meBankCard(l, e)).getJSONArray("BankCardInfoList").getJSONObject(0).getString("id");
		// BorrowApply2 returns a pdUUID that BorrowApply3 needs in order to confirm the same B003
		// loan of 1000.00 over 3 periods.
		String pd = call((l, e) -> net().BorrowApply2("B003", card, "1000.00", "3", PAY_PASSWORD, l, e)).getString("pdUUID");
		call((l, e) -> net().BorrowApply3("B003", card, "1000.00", "3", PAY_PASSWORD, pd, "", l, e));

		LimitMainActivity limit = limitPage(launch(MeMainActivity.class), R.id.quotaLay).get();
		waitFor(() -> !text(limit, R.id.availBalanceTv).isEmpty());
		assertEquals("3000.00", text(limit, R.id.availBalanceTv));
		assertEquals("4000.00", text(limit, R.id.creditLineTv));
		assertEquals(75, ((RoundProgressBar) limit.findViewById(R.id.roundBar)).getProgress());
		assertEquals(View.VISIBLE, limit.findViewById(R.id.limitLay).getVisibility());
		assertEquals("未认证", text(limit, R.id.alipayTv));
		assertEquals("未认证", text(limit, R.id.QQTv));
		limitPage(launch(FindMainActivity.class), R.id.upLImitBtn);
	}

	/** Binds from the credit line page as a user would: the form's checks, the stand-in's refusal, then the binding. */
	private void bind(ActivityController<LimitMainActivity> limit, int row, Class<? extends Activity> screen, String uuidKey, int accountEdt,
			int passEdt, String account) {
		// The page starts the form for a result, with a non-empty UUID extra; the form is then
		// launched by hand with that same intent.
		click(limit.get(), row);
		ShadowActivity.IntentForResult started = shadowOf(limit.get()).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertFalse(started.intent.getStringExtra(uuidKey).isEmpty());
		// The page is paused as it would be behind the form, and resumed at the end so it can
		// refresh.
		limit.pause();
		Activity form = launch(screen, started.intent);
		click(form, R.id.authorizeBtn);
		// An empty form is refused at once with a tip starting 请输入.
		assertTrue(text(form, R.id.errorTipsTV).startsWith("请输入"));
		type(form, accountEdt, "abc");
		type(form, passEdt, "secret1");
		click(form, R.id.authorizeBtn);
		// The account abc is refused only after a wait, because that answer comes from the server.
		waitFor(() -> text(form, R.id.errorTipsTV).startsWith("请输入正确的"));
		type(form, accountEdt, account);
		click(form, R.id.authorizeBtn);
		waitFor(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("flag", false));
		// receiveResult hands the form's result to the page as onActivityResult would, and the
		// page answers with a tip dialog about refreshing the line.
		shadowOf(limit.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		TextView tip = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertTrue(tip.getText().toString().contains("刷新您的额度"));
		limit.resume();
	}

	/**
	 * Here each binding raises the line by 1000.00: from 4000.00 to 5000.00 with Alipay, then to
	 * 6000.00 with QQ. Once Alipay is bound, its row starts nothing.
	 */
	@Test
	public void bindingAlipayAndQQIsKeptAndShownOnTheCreditLinePage() throws Exception {
		newUser("1001");
		ActivityController<LimitMainActivity> limit = limitPage(launch(FindMainActivity.class), R.id.upLImitBtn);
		LimitMainActivity page = limit.get();
		waitFor(() -> text(page, R.id.creditLineTv).equals("4000.00"));
		bind(limit, R.id.bindAlipayLay, LimitBindAlipayActivity.class, "alipayUUID", R.id.alipayAccountEdt, R.id.alipayPassEdt, "13900001111");
		waitFor(() -> text(page, R.id.alipayTv).equals("已认证"));
		assertEquals("5000.00", text(page, R.id.creditLineTv));
		bind(limit, R.id.bindQQLay, LimitBindQQActivity.class, "qqUUID", R.id.qqAccountEdt, R.id.qqPassEdt, "123456789");
		waitFor(() -> text(page, R.id.QQTv).equals("已认证"));
		assertEquals("6000.00", text(page, R.id.creditLineTv));
		// Earlier started intents are cleared, so the null below means this tap started none.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(page, R.id.bindAlipayLay);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * An account that is not activated shows a 0.00 line and hides the limit section. Tapping a
	 * binding row shows a tip whose confirm leads to activation step 1.
	 */
	@Test
	public void bindingBeforeActivationLeadsToTheActivation() throws Exception {
		newUser(null);
		LimitMainActivity limit = launch(LimitMainActivity.class);
		waitFor(() -> text(limit, R.id.creditLineTv).equals("0.00"));
		assertEquals(View.GONE, limit.findViewById(R.id.limitLay).getVisibility());
		click(limit, R.id.bindQQLay);
		// The dialog is shown during the tap itself, so it is read without waiting.
		Dialog tip = ShadowDialog.getLatestDialog();
		click(tip.findViewById(R.id.positiveButton));
		awaitNext(ActivationStep1Activity.class);
	}
}
