/*
 * Covers repaying the loans that loan() sets up: an account, a card ending 3446, a pay password,
 * one loan and a paid recharge. loan() also sets the net and mobile fields, so it must run before
 * bills(), the step helpers or any net call. The bills, month history and unpaid-loan lists are
 * read through their adapters, offset by one header row. Repayment goes through step1, which
 * splits the sum between balance, interest-free coins and a card, then step2, which takes the pay
 * password plus an SMS code when a card pays part. Across tests the figures fit a 1.5% fee per
 * term and 20.00 in coins per account.
 */
package com.dd.finance.borrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.R;
import com.dd.finance.borrow.ui.BorrowMainActivity;
import com.dd.finance.borrow.ui.BorrowOnRepaymentActivity;
import com.dd.finance.borrow.ui.BorrowOnRepaymentHistoryActivity;
import com.dd.finance.borrow.ui.NoPayListActivity;
import com.dd.finance.borrow.ui.RepaymentStep1Activity;
import com.dd.finance.borrow.ui.RepaymentStep2Activity;
import com.mitatix.utils.net.RequestNet;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RepaymentTest extends AppTestBase {
	static final String PAY = "135790";
	/**
	 * net and mobile stay null until loan() runs.
	 */
	RequestNet net;
	String mobile;

	/** A new account with a card, a pay password and a loan (amount, terms), then a paid recharge. */
	void loan(String amount, String terms, String recharge) throws Exception {
		// The value newUser returns is kept as mobile: step one takes it as the bank's reserved
		// phone, and server.smsCode looks up the sent code by it.
		mobile = newUser("1001");
		net = new RequestNet(RuntimeEnvironment.getApplication());
		String bank = call((l, e) -> net.BankCode(l, e)).getJSONArray("banklist").getJSONObject(0).getString("id");
		call((l, e) -> net.BankInfoSet(bank, "6222020200112233446", l, e));
		call((l, e) -> net.BuyPasswordBind(PAY, l, e));
		// The card id comes from BorrowApply1's card list, the one bound just above.
		String card = call((l, e) -> net.BorrowApply1("B003", l, e)).getJSONArray("BankCardInfoList").getJSONObject(0).getString("id");
		String uuid = call((l, e) -> net.BorrowApply2("B003", card, amount, terms, PAY, l, e)).getString("pdUUID");
		call((l, e) -> net.BorrowApply3("B003", card, amount, terms, PAY, uuid, "", l, e));
		// ReCharge answers with a payment url whose last path segment is the order id. Paying it
		// credits the recharge as balance, e.g. 500 leaves 500.00 in the last test.
		String url = call((l, e) -> net.ReCharge(recharge, l, e)).getString("toUrl");
		assertTrue(server.payOrder(url.substring(url.lastIndexOf('/') + 1)));
	}

	static String month(int plus) {
		// Keeps the first seven characters of the ISO date, year and month, as the bill screens
		// show them.
		return LocalDate.now().plusMonths(plus).toString().substring(0, 7);
	}

	/** Row i (from 0) of a list with the one header of the pull list. */
	static View row(ListView list, int i) {
		// i + 1 skips the header; asking the adapter for a fresh view lets any row be read whether
		// or not it is laid out.
		return list.getAdapter().getView(i + 1, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	BorrowOnRepaymentActivity bills() {
		click(launch(BorrowMainActivity.class), R.id.borrowReturnBtn);
		BorrowOnRepaymentActivity bills = next(BorrowOnRepaymentActivity.class);
		pass(600);
		// monthlyBillTv fills only once the bills have answered.
		waitFor(() -> text(bills, R.id.monthlyBillTv).length() > 0);
		return bills;
	}

	@Test
	public void thisMonthsBillsOpenTheirHistoryAndTheUnpaidLoans() throws Exception {
		loan("1000", "3", "500");
		BorrowOnRepaymentActivity bills = bills();
		assertEquals("未还款总金额: 1045.00", text(bills, R.id.monthlyBillTv));
		assertEquals("未还款笔数:     1", text(bills, R.id.monthlyBillNumTv));
		ListView list = bills.findViewById(R.id.yListView);
		// The count minus header and footer gives 3 months for 1000 over 3 terms, 1045.00 in all.
		assertEquals(3, list.getAdapter().getCount() - 2);
		View first = row(list, 0);
		assertEquals(month(1), text(first, R.id.monthlyBillTv));
		assertEquals("￥:348.34", text(first, R.id.billAmountTv));
		assertEquals("一键还款", text(first, R.id.repayTv));

		// Position 1 is row 0 because of the header.
		list.performItemClick(first, 1, 1);
		BorrowOnRepaymentHistoryActivity history = next(BorrowOnRepaymentHistoryActivity.class);
		assertEquals(month(1) + " 本月账单", text(history, R.id.billMonthTv));
		ListView plans = history.findViewById(R.id.yListView);
		pass(600);
		waitFor(() -> plans.getAdapter().getCount() == 3);
		View plan = row(plans, 0);
		assertEquals("第1期", text(plan, R.id.billTenorTv));
		assertEquals("待还款", text(plan, R.id.billStateTv));
		assertEquals("￥:348.34", text(plan, R.id.billAmountTv));

		click(bills, R.id.allCountLay);
		NoPayListActivity unpaid = next(NoPayListActivity.class);
		ExpandableListView loans = unpaid.findViewById(R.id.borrowNoPayExpandList);
		pass(600);
		waitFor(() -> loans.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals(3, loans.getExpandableListAdapter().getChildrenCount(0));
		View group = loans.getExpandableListAdapter().getGroupView(0, false, null, loans);
		assertEquals("分期借款 1000.00元", text(group, R.id.descriptionTv));
		assertEquals("还款中", text(group, R.id.statusTv));
		// the footer offers more; OneRepayment has no pages, so the list stays as it is
		TextView footer = (TextView) loans.getAdapter().getView(loans.getAdapter().getCount() - 1, null, loans);
		assertEquals("点击加载更多", footer.getText().toString());
		click(footer);
		waitFor(() -> !footer.getText().toString().equals("正在加载..."));
		assertEquals(1, loans.getExpandableListAdapter().getGroupCount());
	}

	/** Step 1 once its figures are in. */
	RepaymentStep1Activity step1() {
		RepaymentStep1Activity step1 = next(RepaymentStep1Activity.class);
		// Submit is enabled only once step one's figures have loaded.
		waitFor(() -> step1.findViewById(R.id.submitBtn).isEnabled());
		return step1;
	}

	/** Step 2 once the server confirmed the split (or refused it). */
	RepaymentStep2Activity step2() {
		RepaymentStep2Activity step2 = next(RepaymentStep2Activity.class);
		// Either an enabled submit or a refusal tip ends the wait, since step two may be refused
		// by the server.
		waitFor(() -> step2.findViewById(R.id.submitBtn).isEnabled() || text(step2, R.id.errorTipsTV).length() > 0);
		return step2;
	}

	void chooseCard(RepaymentStep1Activity step1) {
		click(step1, R.id.bindBankBtn);
		ListView cards = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		assertEquals("工商银行(3446)", text(step1, R.id.bindBankBtn));
	}

	void submit(RepaymentStep2Activity step2, String error) {
		click(step2, R.id.submitBtn);
		// Success finishes step two and leaves the tip empty, so "" is the expected error for a
		// payment that went through.
		waitFor(() -> step2.isFinishing() || text(step2, R.id.errorTipsTV).length() > 0);
		assertEquals(error, text(step2, R.id.errorTipsTV));
	}

	@Test
	public void balanceAndCoinsPayTheEarliestMonthFromTheBills() throws Exception {
		// 700 over 12 terms with a 100 recharge: 826.00 = 700 + 12 × 10.5. The first month is
		// 68.87 and the other 11 are 68.83 each: 68.87 + 11 × 68.83 = 826.00.
		loan("700", "12", "100");
		BorrowOnRepaymentActivity bills = bills();
		assertEquals("未还款总金额: 826.00", text(bills, R.id.monthlyBillTv));
		click(bills, R.id.repayTv2);
		RepaymentStep1Activity step1 = step1();
		assertEquals("￥ 68.87", text(step1, R.id.repaymentAmountTv));
		assertEquals("10.5", text(step1, R.id.feeRatesTv));
		// Coins are prefilled up to the fee, 10.5, and balance with the rest, 68.87 − 10.5 =
		// 58.37. Nothing is left for a card, so the SMS code row stays hidden.
		assertEquals("58.37", text(step1, R.id.canBalanceEdt));
		assertEquals("10.5", text(step1, R.id.mxbBalanceEdt));
		click(step1, R.id.submitBtn);
		RepaymentStep2Activity step2 = step2();
		assertEquals(View.GONE, step2.findViewById(R.id.randcodeRl).getVisibility());
		assertEquals("￥ 68.87", text(step2, R.id.totalAmountTv));
		assertEquals("￥ 58.37", text(step2, R.id.amountBalanceTv));
		assertEquals("￥ 10.50", text(step2, R.id.useMxbTv));
		assertEquals("￥ 0.00", text(step2, R.id.repaymentAmountTv));
		type(step2, R.id.buyPasswordEdt, PAY);
		submit(step2, "");
		assertTrue(step1.isFinishing());
		pass(600);
		// After paying, 826.00 − 68.87 = 757.13 over 11 months starting a month later; balance 100
		// − 58.37 = 41.63 and coins 20.00 − 10.50 = 9.50.
		waitFor(() -> text(bills, R.id.monthlyBillTv).equals("未还款总金额: 757.13"));
		ListView list = bills.findViewById(R.id.yListView);
		assertEquals(11, list.getAdapter().getCount() - 2);
		assertEquals(month(2), text(row(list, 0), R.id.monthlyBillTv));
		JSONObject money = call((l, e) -> net.Discount(l, e));
		assertEquals("9.50", money.getString("mxb"));
		assertEquals("41.63", call((l, e) -> net.meBalance(l, e)).getString("currentBalance"));
		JSONObject paid = call((l, e) -> net.Bill("T6", 1, 10, l, e)).getJSONArray("items").getJSONObject(0);
		assertEquals("68.87", paid.getString("transactionAmount"));
	}

	@Test
	public void interestAndFeeAreShownAndPrefilledToTheCent() throws Exception {
		loan("110", "1", "200");
		click(bills(), R.id.repayTv2);
		RepaymentStep1Activity step1 = step1();
		// 110 × 1.5% = 1.65, shown and prefilled to the cent, leaving 0.00 for a card.
		assertEquals("1.65", text(step1, R.id.feeRatesTv));
		assertEquals("1.65", text(step1, R.id.mxbBalanceEdt));
		click(step1, R.id.submitBtn);
		assertEquals("￥ 0.00", text(step2(), R.id.repaymentAmountTv));
	}

	@Test
	public void aCardPaysTheRestOfOnePlanWithTheSmsCode() throws Exception {
		loan("1000", "3", "100");
		BorrowOnRepaymentActivity bills = bills();
		ListView list = bills.findViewById(R.id.yListView);
		list.performItemClick(row(list, 0), 1, 1);
		BorrowOnRepaymentHistoryActivity history = next(BorrowOnRepaymentHistoryActivity.class);
		ListView plans = history.findViewById(R.id.yListView);
		pass(600);
		waitFor(() -> plans.getAdapter().getCount() == 3);
		click(row(plans, 0).findViewById(R.id.repayBtn));
		RepaymentStep1Activity step1 = step1();
		// A single plan's repay prefills the whole 100.00 balance and 15.0 in coins, one term's
		// fee. The card pays 348.34 − 100.00 − 15.00 = 233.34, which brings in the SMS code.
		assertEquals("100.00", text(step1, R.id.canBalanceEdt));
		assertEquals("15.0", text(step1, R.id.mxbBalanceEdt));
		chooseCard(step1);
		type(step1, R.id.mobileEdt, mobile);
		click(step1, R.id.submitBtn);
		RepaymentStep2Activity step2 = step2();
		assertEquals(View.VISIBLE, step2.findViewById(R.id.randcodeRl).getVisibility());
		assertEquals("工商银行", text(step2, R.id.bankNameTV));
		assertEquals("6222 **** **** 3446", text(step2, R.id.binkCardNum));
		assertEquals("￥ 233.34", text(step2, R.id.repaymentAmountTv));
		click(step2, R.id.getCodeBtn);
		waitFor(() -> "验证码已发送至您的手机".equals(toast()));
		// The code button is disabled once a code has been sent.
		assertFalse(step2.findViewById(R.id.getCodeBtn).isEnabled());
		type(step2, R.id.randcodeEdt, server.smsCode(mobile));
		type(step2, R.id.buyPasswordEdt, PAY);
		submit(step2, "");
		assertTrue(history.isFinishing());
		pass(600);
		// 1045.00 − 348.34 = 696.66 over 2 months; the balance is used up and coins drop 20 − 15 =
		// 5.00.
		waitFor(() -> text(bills, R.id.monthlyBillTv).equals("未还款总金额: 696.66"));
		assertEquals(2, list.getAdapter().getCount() - 2);
		assertEquals("0.00", call((l, e) -> net.meBalance(l, e)).getString("currentBalance"));
		assertEquals("5.00", call((l, e) -> net.Discount(l, e)).getString("mxb"));
		click(bills, R.id.allCountLay);
		NoPayListActivity unpaid = next(NoPayListActivity.class);
		ExpandableListView loans = unpaid.findViewById(R.id.borrowNoPayExpandList);
		pass(600);
		waitFor(() -> loans.getExpandableListAdapter().getGroupCount() == 1);
		// The paid first plan now shows as paid on the unpaid-loan list.
		View first = loans.getExpandableListAdapter().getChildView(0, 0, false, null, loans);
		assertEquals("已还款", text(first, R.id.repayBtn));
	}

	@Test
	public void theSplitsChecksAndTheServersRefusalsShowTheirMessages() throws Exception {
		loan("1000", "3", "500");
		click(bills(), R.id.repayTv2);
		RepaymentStep1Activity step1 = step1();
		// Each case is refused on step one, in turn: 500.01 exceeds the 500 balance; 20.01 exceeds
		// the 20 coins; 340 + 15 = 355 exceeds the 348.34 due; 1.234 has three decimals, first as
		// balance, then as coins; 300 + 15 is valid, but no card is chosen.
		String[][] cases = { { "500.01", "15", "您输入的金额已经超过账户可用余额" }, { "300", "20.01", "您输入的免息币已经超过账户可用免息币" },
				{ "340", "15", "您输入的还款金额已经超过应还款总额" }, { "1.234", "15", "请从账户可用余额里面输入正确扣款金额" },
				{ "300", "1.234", "请从账户可用免息币里面输入正确扣款金额" }, { "300", "15", "请选择银行卡" } };
		for (String[] c : cases) {
			type(step1, R.id.canBalanceEdt, c[0]);
			type(step1, R.id.mxbBalanceEdt, c[1]);
			click(step1, R.id.submitBtn);
			assertEquals(c[2], text(step1, R.id.errorTipsTV));
		}
		chooseCard(step1);
		click(step1, R.id.submitBtn);
		assertEquals("请输入银行预留手机号", text(step1, R.id.errorTipsTV));
		type(step1, R.id.mobileEdt, "12345");
		click(step1, R.id.submitBtn);
		assertEquals("请输入正确的手机号码", text(step1, R.id.errorTipsTV));
		// None of the refused submits started step two.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		type(step1, R.id.mobileEdt, mobile);
		// 20 coins pass step one, but step two's server check caps them at 15.00, the term's
		// interest and fee, and keeps submit disabled.
		type(step1, R.id.mxbBalanceEdt, "20");
		click(step1, R.id.submitBtn);
		RepaymentStep2Activity step2 = step2();
		assertEquals("免息红包最多抵扣利息和服务费15.00元", text(step2, R.id.errorTipsTV));
		assertFalse(step2.findViewById(R.id.submitBtn).isEnabled());

		// Step one stays underneath, so retyping there and resubmitting opens a fresh step two.
		type(step1, R.id.mxbBalanceEdt, "15");
		click(step1, R.id.submitBtn);
		step2 = step2();
		// Checked in this order: password missing, code missing, wrong password (before the code),
		// right password with no code requested, then a code picked to differ from the one sent.
		submit(step2, "请输入交易密码!");
		type(step2, R.id.buyPasswordEdt, "000000");
		submit(step2, "验证码不能为空!");
		type(step2, R.id.randcodeEdt, "000000");
		submit(step2, "交易密码错误");
		type(step2, R.id.buyPasswordEdt, PAY);
		submit(step2, "请先获取验证码");
		click(step2, R.id.getCodeBtn);
		waitFor(() -> "验证码已发送至您的手机".equals(toast()));
		type(step2, R.id.randcodeEdt, server.smsCode(mobile).equals("000000") ? "000001" : "000000");
		submit(step2, "验证码错误");
		// The balance is still 500.00, so no refused attempt took money.
		assertEquals("500.00", call((l, e) -> net.meBalance(l, e)).getString("currentBalance"));
	}
}
