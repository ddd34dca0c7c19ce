/*
 * Checks the find tab after a login: the contact number, service account and newest version come
 * from `server`, a tap on the number prefills the dialer, and its rows open the limit, help and
 * company screens.
 */
package com.dd.finance.find;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.dd.finance.AppTestBase;
import com.dd.finance.MainActivity;
import com.dd.finance.R;
import com.dd.finance.find.ui.FindMainActivity;
import com.dd.finance.me.ui.CompanyInfoActivity;
import com.dd.finance.me.ui.HelpWebViewActivity;
import com.dd.finance.quota.ui.LimitMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FindTest extends AppTestBase {

	@Test
	public void findTabShowsTheContactAndNewestVersionDialsAndOpensItsRows() {
		MainActivity main = logIn(register());
		// Set before the tab is opened, whose version row then reads 1.2.0.
		server.setNewestVersion("1.2.0", "0");
		click(main, R.id.financialTab);
		FindMainActivity find = next(FindMainActivity.class);
		waitFor(() -> text(find, R.id.num).equals("400-820-0000"));
		assertEquals("loan_service", text(find, R.id.weixinTv));
		assertEquals("1.2.0", text(find, R.id.versionTv));

		click(find, R.id.callTv);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// ACTION_DIAL with a tel: uri only fills in the dialer; it places no call.
		assertEquals("tel:400-820-0000", dial.getDataString());

		click(find, R.id.upLImitBtn);
		next(LimitMainActivity.class);
		click(find, R.id.helpBtn);
		HelpWebViewActivity help = next(HelpWebViewActivity.class);
		WebView web = (WebView) help.findViewById(R.id.webView);
		// The help page loads `server.baseUrl()` + "page/help".
		waitFor(() -> (server.baseUrl() + "page/help").equals(shadowOf(web).getLastLoadedUrl()));
		click(find, R.id.abortUs);
		next(CompanyInfoActivity.class);
	}
}
