/*
 * Checks the bill tab against records made through the API: recharges paid at the gateway, a loan,
 * and the one record the account already has. Tests log in, open the tab, and read the YListView
 * rows by position after its header. Touches, scrolls and waits let the list page and refresh, and
 * the title's popup filters it by record type.
 */
package com.dd.finance.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.MainActivity;
import com.dd.finance.R;
import com.dd.finance.bill.ui.BillListActivity;
import com.mitatix.utils.diy.ylistview.YListView;
import com.mitatix.utils.net.RequestNet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BillTest extends AppTestBase {
	/**
	 * A single client for the API helpers, built on the application context.
	 */
	private final RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());

	/** A recharge paid at the gateway: a T1 record. */
	private void recharge(String amount) {
		// payOrder settles the order by its orderNo, and it must return true or the test stops
		// here.
		assertTrue(server.payOrder(call((l, e) -> net.ReCharge(amount, l, e)).optString("orderNo")));
	}

	/** A card, a pay password and a 3-period loan of 1000: a T5 record. */
	private void borrow() throws Exception {
		// A bank card and the pay password must exist before the loan requests.
		call((l, e) -> net.BankInfoSet("ICBC", "6222020200112233446", l, e));
		call((l, e) -> net.BuyPasswordBind("123456", l, e));
		// Apply step 1 lists the cards, and the first card's id is used.
		String card = call((l, e) -> net.BorrowApply1("B003", l, e)).getJSONArray("BankCardInfoList").getJSONObject(0).getString("id");
		// Step 2 returns the pdUUID that step 3 needs to commit the same loan: 1000 over 3 periods
		// with pay password 123456.
		String uuid = call((l, e) -> net.BorrowApply2("B003", card, "1000", "3", "123456", l, e)).getString("pdUUID");
		call((l, e) -> net.BorrowApply3("B003", card, "1000", "3", "123456", uuid, "", l, e));
	}

	/** The bill tab of a fresh login. */
	private BillListActivity billTab(String mobile) {
		MainActivity main = logIn(mobile);
		click(main, R.id.billTab);
		return next(BillListActivity.class);
	}

	private static YListView list(BillListActivity a) {
		return (YListView) a.findViewById(R.id.yListView);
	}

	/** Rows of bills shown (the list adds one header and one footer). */
	private static int rows(YListView list) {
		// For example, 12 items in the adapter are 10 bills.
		return list.getCount() - 2;
	}

	/** The view of bill i (a visible one). */
	private static View row(YListView list, int i) {
		// Child indexes start at the first visible item, and the header shifts bills by one: with
		// the first visible item at 3, bill 5 is child 5+1-3 = 3.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// Compares icons by the resource id their background drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.typeImg)).getBackground()).getCreatedFromResId();
	}

	/** Scrolls to the end until the list's footer tells this. */
	private void awaitFooter(YListView list, String tips) {
		// Scrolls on each poll because the next page loads only when the end is reached; the
		// footer text is read from the adapter's last item.
		waitFor(() -> {
			scrollToEnd(list);
			return ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)).getText().toString().equals(tips);
		});
	}

	private void scrollToEnd(YListView list) {
		pass(20);
		// At most 20 scrolls of one list height, with 20 ms passing between them, stopping once
		// the last item shows.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight());
			pass(20);
		}
	}

	/** A finger pulling the list down from its top. */
	private void pullDown(View v) {
		long t = SystemClock.uptimeMillis();
		// Down at y 20, then ten moves 40 apart down to 400, then up; every event has the same
		// time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		for (int y = 40; y <= 400; y += 40) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	/** A finger tapping a row of the list. */
	private void tap(YListView list, View row) {
		long t = SystemClock.uptimeMillis();
		// The row's middle, in the list's own coordinates.
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
	}

	@Test
	public void billTabListsTheRecordsNewestFirstTenAPageAndOpensARow() throws Exception {
		String mobile = newUser("1001");
		for (int i = 1; i <= 10; i++) {
			// i + "00" gives amounts "100" to "1000".
			recharge(i + "00");
		}
		borrow();
		BillListActivity bills = billTab(mobile);
		YListView list = list(bills);
		pass(500);
		// The first page holds ten of the twelve records.
		waitFor(() -> rows(list) == 10);
		// The loan is newest, followed by the 1000 recharge.
		View loan = row(list, 0), top = row(list, 1);
		assertEquals("分期借款 1000.00元，3期", text(loan, R.id.transactionDescriptionTv));
		assertEquals("1000.00", text(loan, R.id.transactionAmountTv));
		assertEquals(R.drawable.bill_icon_cat_jiekuan, icon(loan));
		assertEquals(new SimpleDateFormat("yyyy年MM月", Locale.CHINA).format(new Date()), text(loan, R.id.transactionDateTv));
		// The month header shows on the first row of a month and is hidden on later rows of the
		// same month.
		assertEquals(View.VISIBLE, loan.findViewById(R.id.transactionDateTv).getVisibility());
		assertEquals("1000.00", text(top, R.id.transactionAmountTv));
		assertEquals(R.drawable.bill_icon_cat_chongz, icon(top));
		assertEquals(View.GONE, top.findViewById(R.id.transactionDateTv).getVisibility());

		// a row opens to its detail; opening another closes it
		list.performItemClick(loan, 1, 0);
		pass(20);
		loan = row(list, 0);
		assertEquals(View.VISIBLE, loan.findViewById(R.id.billInfoLay).getVisibility());
		// Only the first four and last four digits of the card are shown.
		assertEquals("工商银行 6222 **** **** 3446", text(loan, R.id.itemTargetAccountTv));
		assertEquals("1000.00\t元", text(loan, R.id.itemTransactionAmountTv));
		assertEquals("交易成功", text(loan, R.id.itemStatusTv));
		list.performItemClick(row(list, 1), 2, 1);
		pass(20);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.billInfoLay).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.billInfoLay).getVisibility());

		// a new record shows on top after a pull down; a row tapped before it comes is let be
		recharge("1100");
		View second = row(list, 1);
		pullDown(list);
		pass(0);
		tap(list, second);
		// The refresh reloads the first page: still ten rows, with 1100 on top.
		waitFor(() -> rows(list) == 10 && text(row(list, 0), R.id.transactionAmountTv).equals("1100.00"));

		// scrolling to the end brings the next page, then the end
		scrollToEnd(list);
		// The second page brings the last three: ten recharges, the loan, the 1100 recharge and
		// the oldest record make 13.
		waitFor(() -> rows(list) == 13);
		awaitFooter(list, "账单数据已经加载完毕");
		assertEquals("注册赠送免息红包", text(row(list, 12), R.id.transactionDescriptionTv));
		assertEquals(R.drawable.bill_icon_cat_youhui, icon(row(list, 12)));
	}

	@Test
	public void theTitlesTypesFilterTheList() throws Exception {
		String mobile = newUser("1001");
		recharge("100");
		borrow();
		BillListActivity bills = billTab(mobile);
		YListView list = list(bills);
		pass(500);
		waitFor(() -> rows(list) == 3);
		// ids, titles and icons line up by index; counts covers only the first four, so the last
		// pick, t3, runs without row checks.
		int[] ids = { R.id.t5, R.id.t1, R.id.t8, R.id.t0, R.id.t3 };
		String[] titles = { "借款", "充值", "优惠", "全部", "提现" };
		// One record each for loan, recharge and discount, and 3 for all, whose newest row is the
		// loan.
		int[] counts = { 1, 1, 1, 3 };
		int[] icons = { R.drawable.bill_icon_cat_jiekuan, R.drawable.bill_icon_cat_chongz, R.drawable.bill_icon_cat_youhui, R.drawable.bill_icon_cat_jiekuan };
		for (int i = 0; i < ids.length; i++) {
			click(bills, R.id.titleTv);
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(pop.isShowing());
			click(pop.getContentView().findViewById(ids[i]));
			assertFalse(pop.isShowing());
			assertEquals(titles[i], text(bills, R.id.titleTv));
			pass(500);
			if (i < counts.length) {
				int n = counts[i];
				waitFor(() -> rows(list) == n);
				awaitFooter(list, "账单数据已经加载完毕");
				assertEquals(icons[i], icon(row(list, 0)));
			}
		}
		// The last filter has no records, so the footer shows the empty-list tip.
		awaitFooter(list, "暂无您的账单信息");
	}
}
