/*
 * Drives the borrow screens under Robolectric against the `server` that AppTestBase provides. Real
 * taps are mixed with direct RequestNet calls that set up accounts, cards and loans behind the
 * screens' backs. Helpers build on each other in order: an account from newUser, then a card and
 * pay password, then home() and askToBorrow, then stepOne, which every application test starts
 * from. The asserted figures agree with each other: a 4000 credit, 1000 over 3 terms costing
 * 1045.00, and that 1000 leaving 3000 available.
 */
package com.dd.finance.borrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.MainActivity;
import com.dd.finance.R;
import com.dd.finance.account.ui.SetPayPasswordActivity;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.borrow.ui.BorrowDetailsActivity;
import com.dd.finance.borrow.ui.BorrowFirstActivity;
import com.dd.finance.borrow.ui.BorrowMainActivity;
import com.dd.finance.borrow.ui.BorrowSecondActivity;
import com.dd.finance.borrow.ui.RepaymentStep1Activity;
import com.dd.finance.me.ui.CommonWebViewActivity;
import com.dd.finance.me.ui.MeBankAddActivity;
import com.dd.finance.me.ui.ProtocolWebViewActivity;
import com.dd.finance.quota.ui.LimitMainActivity;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.RoundProgressBar;
import com.mitatix.utils.diy.pulltorefresh.PullableExpandableListV;
import com.mitatix.utils.net.RequestNet;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Borrowing: the borrow tab, asking to borrow, the two application steps and the loan details. */
public class BorrowTest extends AppTestBase {
	/**
	 * A fresh RequestNet bound to the application context; it reaches the same server the screens
	 * read, so loans made here show up on the tabs afterwards.
	 */
	private RequestNet net() {
		return new RequestNet(RuntimeEnvironment.getApplication());
	}

	/** The borrow tab, opened from MainActivity, once BorrowHome has answered. */
	private BorrowMainActivity home() {
		click(launch(MainActivity.class), R.id.borrowTab);
		BorrowMainActivity home = next(BorrowMainActivity.class);
		// The banner row fills only once the home request has answered, so a non-empty bannerLay
		// is the sign that the tab is loaded before any of its figures are read.
		waitFor(() -> ((LinearLayout) home.findViewById(R.id.bannerLay)).getChildCount() > 0);
		return home;
	}

	/** A loan made through the app's own network calls; needs a card and the pay password "pay123". */
	private void loan(String card, String amount, String terms) {
		// BorrowApply2 must come first: its reply carries the pdUUID that BorrowApply3 needs to
		// complete the same application. Amount and terms are passed as strings, e.g. "1000" and
		// "3".
		JSONObject r = call((l, e) -> net().BorrowApply2("B003", card, amount, terms, "pay123", l, e));
		call((l, e) -> net().BorrowApply3("B003", card, amount, terms, "pay123", r.optString("pdUUID"), "", l, e));
	}

	/**
	 * Binds the pay password, then a card, and returns the card id. It shares its name with the UI
	 * helper below that picks a card on step one, but this one works only over the network.
	 */
	private String cardAndPassword() {
		call((l, e) -> net().BuyPasswordBind("pay123", l, e));
		return card();
	}

	private String card() {
		// The number ends in 0006, the four digits that step one's card label and step two's
		// masked number show. The id read back is entry 0 of the card list, which for a new
		// account is this card.
		call((l, e) -> net().BankInfoSet("ICBC", "6222020200000000006", l, e));
		return call((l, e) -> net().meBankCard(l, e)).optJSONArray("BankCardInfoList").optJSONObject(0).optString("id");
	}

	private boolean alert(Dialog before) {
		// Comparing with the dialog recorded before the tap keeps an older alert, still the
		// latest, from being taken as the answer to this tap.
		return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MyAlertDialog;
	}

	/** Taps borrowBtn; when the stand-in reports a block, the dialog's text, confirmed. */
	private String askToBorrow(BorrowMainActivity home) {
		Dialog before = ShadowDialog.getLatestDialog();
		click(home, R.id.borrowBtn);
		// The tap ends one of two ways: an alert naming what blocks the loan, or a screen started
		// straight away. Waiting for either covers both.
		waitFor(() -> alert(before) || shadowOf(home).peekNextStartedActivity() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		// No new alert means a screen was started without asking, so null is returned and callers
		// check which activity was queued.
		if (!alert(before))
			return null;
		String tip = ((TextView) d.findViewById(R.id.message)).getText().toString();
		// Confirming is what queues the follow-up screen (activation, card binding or limit) that
		// callers then pick up with next.
		click(d.findViewById(R.id.positiveButton));
		return tip;
	}

	/** Step 1 from the borrow tab, once BorrowApply1 has answered. */
	private BorrowFirstActivity stepOne() throws Exception {
		// Card and pay password are set before the tap, so askToBorrow finds no block and
		// BorrowFirstActivity opens; the assertions below find this account with 4000 available.
		newUser("1001");
		cardAndPassword();
		askToBorrow(home());
		BorrowFirstActivity first = next(BorrowFirstActivity.class);
		// termsTv fills only after BorrowApply1 answers, so while it is empty step one's limits
		// are not in yet.
		waitFor(() -> text(first, R.id.termsTv).length() > 0);
		return first;
	}

	/** Picks the first card from the card list and types the pay password. */
	private void cardAndPassword(BorrowFirstActivity first, String password) {
		click(first, R.id.bindBankBtn);
		// The card list opens as a popup window, not a dialog, so it is found as the application's
		// latest popup; row 0 is the only bound card.
		ListView cards = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		cards.performItemClick(cards.getChildAt(0), 0, 0);
		type(first, R.id.buyPasswordEdt, password);
	}

	private void submit(BorrowFirstActivity first) {
		click(first, R.id.submitBtn);
		// Either an error tip from the checks or a started activity ends the wait; the caller
		// asserts which one happened.
		waitFor(() -> text(first, R.id.errorTipsTV).length() > 0 || shadowOf(first).peekNextStartedActivity() != null);
	}

	@Test
	public void stepOneTriesTheLoanAndChecksThePayPasswordBeforeStepTwo() throws Exception {
		BorrowFirstActivity first = stepOne();
		SeekBar amount = (SeekBar) first.findViewById(R.id.balanceSkb), terms = (SeekBar) first.findViewById(R.id.termsSkb);
		assertEquals("可借款额度 4000.0", text(first, R.id.availBalanceTv));
		// "At most 12 terms" against a bar max of 11: the tenor is the progress plus one.
		assertEquals("最多期数12", text(first, R.id.termsTv));
		assertEquals(4000, amount.getMax());
		assertEquals(11, terms.getMax());

		// Trace: amount progress 1000, then add and reduce, returns to 1000. Terms start at
		// progress 0 (1 term); three adds and one reduce leave progress 2, shown as 3 terms.
		amount.setProgress(1000);
		click(first, R.id.balanceAddBtn);
		click(first, R.id.balanceReduceBtn);
		assertEquals("1000元", text(first, R.id.loanMoneyTv));
		click(first, R.id.termsAddBtn);
		click(first, R.id.termsAddBtn);
		click(first, R.id.termsAddBtn);
		click(first, R.id.termsReduceBtn);
		assertEquals("3期", text(first, R.id.tenorTv));
		click(first, R.id.trialBtn);
		waitFor(() -> text(first, R.id.totalMoneyTv).length() > 0);
		// 1000 over 3 terms totals 1045.00, split as 348.34 for the first payment and 348.33 for
		// each of the other two: 348.34 + 2 × 348.33 = 1045.00.
		assertEquals("1045.00", text(first, R.id.totalMoneyTv));
		// The repayment day is today's day of the month.
		assertEquals(String.valueOf(LocalDate.now().getDayOfMonth()), text(first, R.id.cycleDayTv));
		assertEquals("348.34", text(first, R.id.downMoneyTv));
		assertEquals("348.33", text(first, R.id.perMonthMoneyTv));

		// Submit stays disabled until a card is picked and a pay password typed.
		assertFalse(first.findViewById(R.id.submitBtn).isEnabled());
		cardAndPassword(first, "pay123");
		assertEquals("工商银行(0006)", text(first, R.id.bindBankBtn));
		assertTrue(first.findViewById(R.id.submitBtn).isEnabled());
		submit(first);
		Intent second = next(BorrowSecondActivity.class).getIntent();
		// Step two receives formatted figures: the amount with two decimals and the terms as a
		// plain count.
		assertEquals("1000.00", second.getStringExtra("loanMoney"));
		assertEquals("3", second.getStringExtra("tenor"));
		assertEquals("1045.00", second.getStringExtra("totalMoney"));
		assertEquals("pay123", second.getStringExtra("buy_password"));
	}

	@Test
	public void stepOneAsksForTheAmountAndShowsRefusalsAndLendsWhatItShows() throws Exception {
		BorrowFirstActivity first = stepOne();
		SeekBar amount = (SeekBar) first.findViewById(R.id.balanceSkb);
		// 99 is below the 100 minimum, so the trial is refused with the minimum-amount tip, read
		// at once without waiting.
		amount.setProgress(99);
		click(first, R.id.trialBtn);
		assertEquals("请先选择借款金额再进行试算,且最低借款金额为100元", text(first, R.id.errorTipsTV));

		// The amount is shown in whole hundreds, so 1099 becomes 1000; the 1000.00 later handed to
		// step two shows that the displayed figure is the one lent.
		amount.setProgress(1099);
		assertEquals("1000元", text(first, R.id.loanMoneyTv));
		click(first, R.id.trialBtn);
		waitFor(() -> text(first, R.id.totalMoneyTv).length() > 0);
		// One term on 1000 costs 1015.00, against 1045.00 for three.
		assertEquals("1015.00", text(first, R.id.totalMoneyTv));
		cardAndPassword(first, "wrong1");
		submit(first);
		// A wrong pay password is refused on step one itself, before step two opens; retyping the
		// right one is enough to go on.
		assertEquals("交易密码错误", text(first, R.id.errorTipsTV));
		type(first, R.id.buyPasswordEdt, "pay123");
		submit(first);
		BorrowSecondActivity second = next(BorrowSecondActivity.class);
		assertEquals("1000.00", second.getIntent().getStringExtra("loanMoney"));

		// While step two is open, a 3500 loan is made over the network with the same card.
		// Submitting step two then reports that the application has expired, and step two stays
		// open rather than finishing.
		loan(prefs().getCardID(), "3500", "1");
		click(second, R.id.submitBtn);
		waitFor(() -> text(second, R.id.errorTipsTV).length() > 0);
		assertEquals("借款申请已失效，请重新申请", text(second, R.id.errorTipsTV));
		assertFalse(second.isFinishing());
	}

	@Test
	public void stepTwoMakesTheLoanWhichLowersTheCreditAndIsBilled() throws Exception {
		BorrowFirstActivity first = stepOne();
		((SeekBar) first.findViewById(R.id.balanceSkb)).setProgress(1000);
		((SeekBar) first.findViewById(R.id.termsSkb)).setProgress(2);
		// Progress 2 on the terms bar means 3 terms.
		cardAndPassword(first, "pay123");
		submit(first);
		BorrowSecondActivity second = next(BorrowSecondActivity.class);
		assertEquals("工商银行", text(second, R.id.bankNameTV));
		assertEquals("6222 **** **** 0006", text(second, R.id.cardNumberTV));
		assertEquals("￥\t1000.00", text(second, R.id.loanMoneyTV));
		assertEquals("￥\t1045.00", text(second, R.id.totalMoneyTV));
		assertEquals("3期", text(second, R.id.tenorTV));
		// The first payment falls one month from today.
		assertEquals(LocalDate.now().plusMonths(1).toString(), text(second, R.id.downMoneyDateTV));

		click(second, R.id.protocolTV);
		assertEquals("loanConfirm", next(ProtocolWebViewActivity.class).getIntent().getStringExtra("agreement"));
		CheckBox box = (CheckBox) second.findViewById(R.id.checkBox);
		// Unchecking the agreement disables submit; checking it again allows it.
		box.setChecked(false);
		assertFalse(second.findViewById(R.id.submitBtn).isEnabled());
		box.setChecked(true);
		click(second, R.id.submitBtn);
		// A successful loan finishes step two and step one behind it, and a toast confirms the
		// submission.
		waitFor(second::isFinishing);
		assertEquals("您的借款申请已经成功提交，结果请查询借款明细", toast());
		assertTrue(first.isFinishing());

		// A fresh tab shows 4000 less the 1000 lent, 3000.0, and bill type "T5" lists the loan as
		// one transaction of 1000.00.
		assertEquals("3000.0", text(home(), R.id.actContent));
		JSONArray bills = call((l, e) -> net().Bill("T5", 1, 10, l, e)).getJSONArray("items");
		assertEquals(1, bills.length());
		assertEquals("1000.00", bills.getJSONObject(0).getString("transactionAmount"));
	}

	private View footer(PullableExpandableListV list) {
		// The footer is the adapter's last item, built fresh with a null convertView so that its
		// current text is read.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** A finger drawn down the list from its top. */
	private void pull(PullableExpandableListV list) {
		// Touch down at y 10, moves every 20 px from 30 to 410 with event times rising alongside,
		// and up at 410: a 400 px drag from the top, which the list takes as a pull to refresh.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 410; y += 20)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 410, 0));
	}

	@Test
	public void loanDetailsArePagedRefreshedAndOpenToPlansAndRepayment() throws Exception {
		newUser("1001");
		String card = cardAndPassword();
		// Eleven loans: one of 300 over 3 terms and ten of 100 over 1 term. The first page holds
		// 10, the footer loads the 11th, and a further tap reports that everything is loaded with
		// the count unchanged.
		loan(card, "300", "3");
		for (int i = 0; i < 10; i++)
			loan(card, "100", "1");
		click(home(), R.id.borrowDetailBtn);
		BorrowDetailsActivity details = next(BorrowDetailsActivity.class);
		PullableExpandableListV list = (PullableExpandableListV) details.findViewById(R.id.borrowExpandList);
		pass(500);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 10);
		assertEquals("点击加载更多", ((TextView) footer(list)).getText().toString());
		footer(list).performClick();
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 11);
		footer(list).performClick();
		waitFor(() -> "账单数据已经加载完毕".equals(((TextView) footer(list)).getText().toString()));
		assertEquals(11, list.getExpandableListAdapter().getGroupCount());

		// A twelfth loan, then a pull, refreshes back to the first page of 10 with the new 200
		// loan on top.
		loan(card, "200", "2");
		pull(list);
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 10);
		// Flat position 1 is group 0 because the pull list's header holds position 0; the clicks
		// below use the same offset.
		assertEquals("分期借款 200.00元", ((TextView) list.getChildAt(1).findViewById(R.id.descriptionTv)).getText().toString());

		// A tap on group 1 leaves it closed, while a tap on group 0 expands it to two plans, one
		// for each term of the 200 loan.
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertFalse(list.isGroupExpanded(1));
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertTrue(list.isGroupExpanded(0));
		// Idling the main looper lays out the child rows, so child views 2 and 3 below are group
		// 0's plans.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
		// Page 1 of size 1 is the newest loan, the 200 one, whose ids the repay buttons should
		// pass on.
		JSONObject loan = call((l, e) -> net().BorrowDetails(1, 1, l, e)).getJSONArray("items").getJSONObject(0);

		// The group's repay button repays the whole loan: contract id, empty plan id, type "0" and
		// next month as year-month.
		click(list.getChildAt(1).findViewById(R.id.repayBtn));
		Intent repay = next(RepaymentStep1Activity.class).getIntent();
		assertEquals(loan.getString("id"), repay.getStringExtra("contractId"));
		assertEquals("", repay.getStringExtra("planId"));
		assertEquals("0", repay.getStringExtra("RepaymentType"));
		assertEquals(LocalDate.now().plusMonths(1).toString().substring(0, 7), repay.getStringExtra("billMonth"));
		// The second plan's button repays that plan alone: its id from ppiList entry 1, type "1"
		// and no bill month.
		click(list.getChildAt(3).findViewById(R.id.repayBtn));
		repay = next(RepaymentStep1Activity.class).getIntent();
		assertEquals(loan.getJSONArray("ppiList").getJSONObject(1).getString("id"), repay.getStringExtra("planId"));
		assertEquals("1", repay.getStringExtra("RepaymentType"));
		assertEquals("", repay.getStringExtra("billMonth"));
	}

	@Test
	public void askingToBorrowLeadsToWhatBlocksTheLoanElseToStepOne() throws Exception {
		// newUser(null) gives an account with no activated credit; both actBtn and the borrow tap
		// lead to activation.
		newUser(null);
		BorrowMainActivity home = home();
		click(home, R.id.actBtn);
		awaitNext(ActivationStep1Activity.class);
		assertEquals("您尚未激活额度,赶快去激活吧!", askToBorrow(home));
		next(ActivationStep1Activity.class);

		newUser("1001");
		home = home();
		// Blocks are reported one at a time: no card, then no pay password (a screen opened
		// without a dialog, hence null), then with both in place step one opens with 4000 and
		// balance type B003.
		assertEquals("您目前尚未绑定银行卡.现在去绑定吗?", askToBorrow(home));
		next(MeBankAddActivity.class);
		String card = card();
		assertEquals(null, askToBorrow(home));
		next(SetPayPasswordActivity.class);
		call((l, e) -> net().BuyPasswordBind("pay123", l, e));
		assertEquals(null, askToBorrow(home));
		Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BorrowFirstActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(4000.0, first.getDoubleExtra("availBalance", 0), 0);
		assertEquals("B003", first.getStringExtra("balanceType"));

		// A 3950 loan leaves 50 of the 4000, and the tap now offers raising the limit instead of
		// opening step one.
		loan(card, "3950", "1");
		assertEquals("您目前可用额度为0.现在去提升额度吗?", askToBorrow(home));
		next(LimitMainActivity.class);
	}

	@Test
	public void borrowHomeShowsTheCreditRatioAndBannersAndLinks() throws Exception {
		newUser("1001");
		// 1000 lent of 4000 leaves 3000.0, drawn as 75 on the round bar: 3000 / 4000 = 75%.
		loan(cardAndPassword(), "1000", "3");
		BorrowMainActivity home = home();
		assertEquals("可用额度(元)", text(home, R.id.actTitle));
		assertEquals("3000.0", text(home, R.id.actContent));
		assertEquals(75, ((RoundProgressBar) home.findViewById(R.id.roundBar)).getProgress());

		ViewPager pager = (ViewPager) ((LinearLayout) home.findViewById(R.id.bannerLay)).findViewById(R.id.banner_vwp);
		assertEquals(3, pager.getAdapter().getCount());
		// Without smooth scrolling the pager jumps to page 1 at once. The page on show is the
		// child whose left edge equals the scroll offset, and clicking it opens page 1's link,
		// banner 2.
		pager.setCurrentItem(1, false);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				pager.getChildAt(i).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommonWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(server.baseUrl() + "page/banner/2", page.getStringExtra("homeUrl"));

		// actBtn leads to the limit screen, and feeInstruct to the rate description agreement.
		click(home, R.id.actBtn);
		next(LimitMainActivity.class);
		click(home, R.id.feeInstruct);
		assertEquals("rateDescription", next(ProtocolWebViewActivity.class).getIntent().getStringExtra("agreement"));
	}
}
