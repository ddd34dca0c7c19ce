/*
 * Drives the app's profile screens through Robolectric. Each test creates an account with newUser,
 * logs in, taps views, and takes the screen each tap starts with next or awaitNext. It then checks
 * the texts built from the server's answers. The private helpers read the YListView's rows and
 * footer, pick a bank from the bank drop-down, and confirm the tips dialog. They also advance the
 * main looper while a delayed list refresh runs, and fetch a WebView's page over HTTP. In these
 * tests newUser("1001") gives an activated account named 张三, and newUser(null) gives one that is
 * not activated and has a 用户 nickname.
 */
package com.dd.finance.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.MainActivity;
import com.dd.finance.R;
import com.dd.finance.account.ui.AccountSafeActivity;
import com.dd.finance.account.ui.RegisterActivity;
import com.dd.finance.account.ui.SetPayPasswordActivity;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.borrow.ui.BorrowMainActivity;
import com.dd.finance.borrow.ui.BorrowSecondActivity;
import com.dd.finance.find.ui.FindMainActivity;
import com.dd.finance.me.bean.MeBank;
import com.dd.finance.me.ui.CommonWebViewActivity;
import com.dd.finance.me.ui.CompanyInfoActivity;
import com.dd.finance.me.ui.HelpWebViewActivity;
import com.dd.finance.me.ui.MeAuthenticationActivity;
import com.dd.finance.me.ui.MeBankAddActivity;
import com.dd.finance.me.ui.MeBankListActivity;
import com.dd.finance.me.ui.MeBelanceActivity;
import com.dd.finance.me.ui.MeDiscountListActivity;
import com.dd.finance.me.ui.MeMainActivity;
import com.dd.finance.me.ui.ProtocolWebViewActivity;
import com.dd.finance.quota.ui.LimitMainActivity;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.ylistview.YListView;
import com.mitatix.utils.net.RequestNet;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MeTest extends AppTestBase {
	/**
	 * CARD is the number the add-card tests bind; it shows masked as "6222 **** **** 0000",
	 * keeping its first and last four digits. NO_CARDS is the footer tip of an empty card list,
	 * which the tests wait for before a card is added and after it is deleted.
	 */
	static final String CARD = "6222020000000000000", NO_CARDS = "暂无您的银行卡信息,请添加";

	/** The me tab of the main screen, its profile loaded. */
	private MeMainActivity me(String mobile) {
		// Logging in yields the main screen; the profile screen exists only after its tab is
		// tapped.
		MainActivity main = logIn(mobile);
		click(main, R.id.accountTab);
		MeMainActivity me = next(MeMainActivity.class);
		// The card-count text stays empty until the profile answer arrives, so a non-empty value
		// marks the screen as loaded; a new account shows "0 张".
		waitFor(() -> !text(me, R.id.bankcardTv).isEmpty());
		return me;
	}

	private ListAdapter rows(Activity a) {
		// The cast relies on the YListView's adapter being a HeaderViewListAdapter around the data
		// adapter. The wrapped adapter counts data rows only, so a count of 1 means one card, with
		// header and footer left out.
		return ((HeaderViewListAdapter) ((YListView) a.findViewById(R.id.yListView)).getAdapter()).getWrappedAdapter();
	}

	private View row(Activity a, int i) {
		// A null convertView makes the adapter build a fresh row on every call, so the row
		// reflects the adapter's current state; callers fetch the row again after anything that
		// changes it.
		return rows(a).getView(i, null, (YListView) a.findViewById(R.id.yListView));
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list's footer tip, shown once a refresh is over. */
	private String footer(Activity a) {
		// Unlike rows, this uses the full adapter, whose last position is the footer view; the
		// cast assumes that footer is a TextView.
		ListAdapter all = ((YListView) a.findViewById(R.id.yListView)).getAdapter();
		return ((TextView) all.getView(all.getCount() - 1, null, null)).getText().toString();
	}

	/** Picks the bank by name from the bank button's drop-down list. */
	private void pickBank(MeBankAddActivity add, String name) {
		click(add, R.id.bindBankBtn);
		// The drop-down is a PopupWindow; Robolectric's application shadow keeps the latest one
		// shown, and its content holds the bank ListView.
		ListView banks = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
		// The banks arrive from the network after the popup opens, so without this wait the loop
		// below could see an empty list.
		waitFor(() -> banks.getAdapter().getCount() > 0);
		// When no row carries the name, no click happens and the assertion below fails, showing
		// what the button says instead.
		for (int i = 0; i < banks.getAdapter().getCount(); i++) {
			View v = banks.getAdapter().getView(i, null, banks);
			if (text(v, R.id.bankNameTv).equals(name)) {
				banks.performItemClick(v, i, i);
				break;
			}
		}
		// A successful pick writes the bank's name onto the bank button.
		assertEquals(name, text(add, R.id.bindBankBtn));
	}

	/** Waits for the tips dialog and taps its confirm button. */
	private void confirm() {
		// Both checks are needed: the latest dialog may be of another kind or not showing, and the
		// confirm button is tapped only once the tips dialog is up.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
	}

	/** Waits while the main looper's time runs on (a list refreshes after a delay). */
	private void settle(BooleanSupplier condition) {
		waitFor(() -> {
			// Moving the looper clock on by 100 ms before each check lets refreshes posted with a
			// delay come due.
			pass(100);
			return condition.getAsBoolean();
		});
	}

	/** The address the screen's WebView was told to load. */
	private String url(Activity a) {
		WebView web = (WebView) a.findViewById(R.id.webView);
		// The screen may set its URL only after its own request returns, so the shadow's last
		// loaded URL stays null until then.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	/** Fetches the screen's page as the WebView would and returns its text, asserting it is served. */
	private String page(Activity a) throws Exception {
		// A real HTTP request to the same address, so a missing page route fails the test even
		// though Robolectric's WebView renders nothing.
		HttpURLConnection c = (HttpURLConnection) new URL(url(a)).openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			// The bytes are read as UTF-8, the charset the Chinese search texts of the tests need
			// in order to match.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Checks the profile header after an avatar upload, then that the balance, cards, credit line
	 * and discount rows each start their screen.
	 */
	@Test
	public void theProfileShowsTheAccountAndItsRowsOpenTheirScreens() throws Exception {
		String mobile = newUser("1001");
		// The avatar is uploaded under the file field ID_A, the one the upload call reads, and
		// before the profile opens, so the profile's answer already carries its URL.
		upload("upload/headimage", Collections.singletonMap("ID_A", picture("avatar.jpg")), Collections.emptyMap());
		MeMainActivity me = me(mobile);
		ImageView avatar = (ImageView) me.findViewById(R.id.meAvatarImg);
		// Image loading is asynchronous, so the avatar is polled until a decoded bitmap of the
		// checked width is set.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);
		assertEquals("张三", text(me, R.id.nickNameTv));
		// Masking keeps the first three digits and everything from index 7: an 11-digit
		// 12345678901 shows as 123****8901.
		assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7), text(me, R.id.mobileTv));
		// A new account has no balance and no cards, so both rows show zeros.
		assertEquals("0.00 元", text(me, R.id.balanceTv));
		assertEquals("0 张", text(me, R.id.bankcardTv));
		click(me, R.id.balanceLay);
		next(MeBelanceActivity.class);
		click(me, R.id.bankcardLay);
		next(MeBankListActivity.class);
		click(me, R.id.quotaLay);
		next(LimitMainActivity.class);
		click(me, R.id.myFavourable);
		next(MeDiscountListActivity.class);
	}

	/**
	 * Opens account safety and then its authentication row; an activated account shows 已激活, and
	 * its mobile appears as both the account and the phone.
	 */
	@Test
	public void accountSafetyOfAnActiveAccountOpensItsAuthenticationInfo() throws Exception {
		String mobile = newUser("1002");
		click(me(mobile), R.id.acount_manager);
		click(next(AccountSafeActivity.class), R.id.authLay);
		MeAuthenticationActivity auth = next(MeAuthenticationActivity.class);
		assertEquals("张三", text(auth, R.id.realNameTv));
		assertEquals(mobile, text(auth, R.id.accountTv));
		assertEquals("已激活", text(auth, R.id.authTv));
		assertEquals(mobile, text(auth, R.id.mobileTv));
		assertEquals("学生客户", text(auth, R.id.customerTypeTv));
	}

	/**
	 * Adds a card from the card list, checks the row and its masked number, then checks that
	 * tapping the row reveals a delete button that empties the list again.
	 */
	@Test
	public void aCardAddedIsListedAndTappingItShowsTheDeleteThatRemovesIt() throws Exception {
		MeMainActivity me = me(newUser("1001"));
		click(me, R.id.bankcardLay);
		MeBankListActivity list = next(MeBankListActivity.class);
		// Waiting for the empty-list footer first makes the later refresh visible as a change.
		settle(() -> footer(list).equals(NO_CARDS));
		click(list, R.id.addBtn);
		MeBankAddActivity add = next(MeBankAddActivity.class);
		pickBank(add, "工商银行");
		type(add, R.id.cardNoEdt, CARD);
		click(add, R.id.submitBtn);
		// The success toast and the add screen finishing both follow the server accepting the
		// card.
		waitFor(() -> "银行卡绑定成功".equals(toast()));
		assertTrue(add.isFinishing());

		// Settling lets the list refresh after the add screen closes; the count is of data rows
		// only.
		settle(() -> rows(list).getCount() == 1);
		// The add button hides while a card exists and shows again once the list is empty.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.addBtn).getVisibility());
		View row = row(list, 0);
		assertEquals("工商银行", text(row, R.id.cardNameTv));
		assertEquals("6222 **** **** 0000", text(row, R.id.cardNumberTv));
		assertEquals(View.GONE, row.findViewById(R.id.delBtn).getVisibility());
		YListView lv = (YListView) list.findViewById(R.id.yListView);
		// Position 1 is the first card, because the header takes position 0 of the whole list.
		lv.performItemClick(row, 1, 0);
		// The row is built again so that its views show the state the click set.
		row = row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.delBtn).getVisibility());
		click(row.findViewById(R.id.delBtn));
		// Deleting triggers a refresh, after which the footer is back to the no-cards tip.
		settle(() -> footer(list).equals(NO_CARDS));
		assertEquals(View.VISIBLE, list.findViewById(R.id.addBtn).getVisibility());
	}

	/**
	 * A new account has no card, so borrowing shows a tip whose confirm opens the add-card screen.
	 * The form needs both a bank and a number, refuses a number failing the Luhn check, and after
	 * binding moves on to setting the pay password.
	 */
	@Test
	public void fromTheBorrowPageACardIsLuhnCheckedThenBoundAndThePayPasswordIsAskedFor() throws Exception {
		MainActivity main = logIn(newUser("1001"));
		click(main, R.id.borrowTab);
		BorrowMainActivity borrow = next(BorrowMainActivity.class);
		click(borrow, R.id.borrowBtn);
		confirm();
		MeBankAddActivity add = next(MeBankAddActivity.class);
		View submit = add.findViewById(R.id.submitBtn);
		// This number differs from CARD only in its last digit, so at most one of the two can pass
		// the Luhn check, and CARD is the one accepted.
		type(add, R.id.cardNoEdt, "6222020000000000001");
		// A number alone keeps submit disabled; choosing a bank enables it.
		assertFalse(submit.isEnabled());
		pickBank(add, "建设银行");
		assertTrue(submit.isEnabled());
		click(submit);
		// The refusal appears at once without any wait, so this check runs before any request is
		// sent.
		assertEquals("请输入正确的银行卡号", text(add, R.id.errorTipsTV));
		// Clearing the number disables submit again, even with a bank chosen.
		type(add, R.id.cardNoEdt, "");
		assertFalse(submit.isEnabled());
		type(add, R.id.cardNoEdt, CARD);
		click(submit);
		// awaitNext is used because the pay password screen starts only after the bind request
		// answers.
		awaitNext(SetPayPasswordActivity.class);
		assertEquals("银行卡绑定成功", toast());
	}

	/**
	 * For an account that is not activated, the nickname is 用户 plus the last four digits (index 7
	 * on, of 11 digits), and the card row shows a tip whose confirm opens activation step 1.
	 */
	@Test
	public void anAccountWithoutACreditLineShowsItsNicknameAndItsCardsRowAsksToActivate() throws Exception {
		String mobile = newUser(null);
		MeMainActivity me = me(mobile);
		assertEquals("用户" + mobile.substring(7), text(me, R.id.nickNameTv));
		click(me, R.id.bankcardLay);
		confirm();
		next(ActivationStep1Activity.class);
	}

	/**
	 * A new account has no coins and holds the 20.00 registration red packet, listed in that
	 * order.
	 */
	@Test
	public void theDiscountsShowTheCoinsAndTheRedPacket() throws Exception {
		click(me(newUser(null)), R.id.myFavourable);
		MeDiscountListActivity discounts = next(MeDiscountListActivity.class);
		settle(() -> rows(discounts).getCount() == 2);
		assertEquals("点点金币", text(row(discounts, 0), R.id.discountName));
		assertEquals("0.00", text(row(discounts, 0), R.id.discountCnt));
		assertEquals("免息红包", text(row(discounts, 1), R.id.discountName));
		assertEquals("20.00", text(row(discounts, 1), R.id.discountCnt));
	}

	/**
	 * From the find page, about us opens and its back button finishes it; help opens a WebView on
	 * the server's help page, which the test fetches.
	 */
	@Test
	public void theFindPageOpensAboutUsAndTheHelpPage() throws Exception {
		logIn(newUser(null));
		FindMainActivity find = launch(FindMainActivity.class);
		click(find, R.id.abortUs);
		CompanyInfoActivity about = next(CompanyInfoActivity.class);
		assertEquals("关于我们", text(about, R.id.titleTv));
		click(about, R.id.backBtn);
		assertTrue(about.isFinishing());
		click(find, R.id.helpBtn);
		HelpWebViewActivity help = next(HelpWebViewActivity.class);
		// The URL comes from the questionPage answer: the server's base followed by page/help.
		assertEquals(server.baseUrl() + "page/help", url(help));
		assertTrue(page(help).contains("帮助中心"));
	}

	/**
	 * Each agreement link opens a ProtocolWebViewActivity with its own title, on a page the server
	 * serves with the expected text.
	 */
	@Test
	public void eachAgreementLinkOpensItsPageFromTheServer() throws Exception {
		// The register screen needs no login, so it runs before any account exists.
		RegisterActivity register = launch(RegisterActivity.class);
		click(register, R.id.protocolTV);
		ProtocolWebViewActivity page = next(ProtocolWebViewActivity.class);
		assertEquals("注册协议", text(page, R.id.titleTv));
		assertTrue(page(page).contains("用户注册协议"));

		MainActivity main = logIn(newUser("1001"));
		// The pay password screen is launched directly, after logging in, only to reach its
		// agreement link.
		click(launch(SetPayPasswordActivity.class), R.id.protocolTV);
		page = next(ProtocolWebViewActivity.class);
		assertEquals(server.baseUrl() + "page/upLimit", url(page));
		assertTrue(page(page).contains("交易密码"));

		click(main, R.id.borrowTab);
		click(next(BorrowMainActivity.class), R.id.feeInstruct);
		page = next(ProtocolWebViewActivity.class);
		assertEquals("费率说明", text(page, R.id.titleTv));
		assertTrue(page(page).contains("服务费"));

		// BorrowSecondActivity is given a balanceType and an empty MeBank as extras, instead of
		// being reached through the borrow form.
		Intent step2 = new Intent(RuntimeEnvironment.getApplication(), BorrowSecondActivity.class);
		step2.putExtra("balanceType", "B003").putExtra("bankBean", new MeBank());
		click(launch(BorrowSecondActivity.class, step2), R.id.protocolTV);
		page = next(ProtocolWebViewActivity.class);
		assertEquals("借款服务协议", text(page, R.id.titleTv));
		assertTrue(page(page).contains("借款服务协议"));
	}

	/**
	 * A borrow page banner opens a CommonWebViewActivity on a page/banner/ URL, and that page
	 * serves HTML.
	 */
	@Test
	public void aBannerOnTheBorrowPageOpensItsPage() throws Exception {
		click(logIn(newUser(null)), R.id.borrowTab);
		BorrowMainActivity borrow = next(BorrowMainActivity.class);
		ViewGroup banner = (ViewGroup) borrow.findViewById(R.id.bannerLay);
		// Banner pages are added to the pager after the banner data loads, so the wait covers both
		// the pager existing and its first child.
		waitFor(() -> banner.findViewById(R.id.banner_vwp) != null && ((ViewGroup) banner.findViewById(R.id.banner_vwp)).getChildCount() > 0);
		click(((ViewGroup) banner.findViewById(R.id.banner_vwp)).getChildAt(0));
		CommonWebViewActivity page = next(CommonWebViewActivity.class);
		assertEquals("星河理财", text(page, R.id.titleTv));
		assertTrue(url(page).startsWith(server.baseUrl() + "page/banner/"));
		assertTrue(page(page).contains("</p>"));
	}

	/**
	 * After a refusal and after a connection failure, the screens finish and toast the reason.
	 */
	@Test
	public void theProfileAndTheHelpPageCloseWithTheReasonWhenTheServerRefusesOrIsUnreachable() throws Exception {
		// No account was created with this user id, so the profile request is refused as not
		// logged in.
		prefs().setUserID("999999");
		MeMainActivity me = launch(MeMainActivity.class);
		waitFor(me::isFinishing);
		assertEquals("您尚未登录或登录已失效，请重新登录", toast());

		// This JVM-wide property points RequestNet at port 1 on loopback, where the connection
		// fails. It is set only after the first check, so that first launch still reached the
		// server.
		System.setProperty(RequestNet.SERVER_PROPERTY, "http://127.0.0.1:1/api/");
		me = launch(MeMainActivity.class);
		waitFor(me::isFinishing);
		assertEquals("无法连接服务器，请检查网络", toast());
		HelpWebViewActivity help = launch(HelpWebViewActivity.class);
		waitFor(help::isFinishing);
		assertEquals("无法连接服务器，请检查网络", toast());
	}
}
