/*
 * Checks how the app routes at launch. On first run Welcome leads to a three-page guide whose last
 * page opens Register or Login and clears the first-enter flag. On later runs Welcome goes to
 * Login when there is no user, to the gesture unlock screen when a user is stored with the gesture
 * on, and otherwise to MainActivity, whose four tabs each start their own screen.
 */
package com.dd.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.dd.finance.account.ui.GesturePassUnlockActivity;
import com.dd.finance.account.ui.LoginActivity;
import com.dd.finance.account.ui.RegisterActivity;
import com.dd.finance.bill.ui.BillListActivity;
import com.dd.finance.borrow.ui.BorrowMainActivity;
import com.dd.finance.find.ui.FindMainActivity;
import com.dd.finance.me.ui.MeMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsTheGuideWhoseLastPageLeadsToLoginOrRegister() {
		launch(WelcomeActivity.class);
		GuideActivity guide = next(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_vwp);
		assertEquals(3, pager.getAdapter().getCount());
		// Register and login are clicked on the last page, which is item 2 of 3.
		pager.setCurrentItem(2);
		click(guide, R.id.toRegister);
		next(RegisterActivity.class);
		assertFalse(prefs().getFirstEnter());

		// Setting the flag again lets the guide be launched directly for the login branch.
		prefs().setFirstEnter(true);
		guide = launch(GuideActivity.class);
		((ViewPager) guide.findViewById(R.id.guide_vwp)).setCurrentItem(2);
		click(guide, R.id.toLogin);
		next(LoginActivity.class);
	}

	@Test
	public void afterTheFirstRunWelcomeRoutesByLoginAndGesture() {
		prefs().setFirstEnter(false);
		launch(WelcomeActivity.class);
		next(LoginActivity.class);

		// Only stored preferences change between the three launches, so each route is decided by
		// them alone.
		prefs().setUserID("1");
		prefs().setMobile("13800000000");
		prefs().setIsOpenGesture(true);
		launch(WelcomeActivity.class);
		assertNotNull(next(GesturePassUnlockActivity.class));

		prefs().setIsOpenGesture(false);
		launch(WelcomeActivity.class);
		MainActivity main = next(MainActivity.class);
		// next has already taken MainActivity's intent, so null here means no other screen was
		// started.
		assertNull("no tab opens by itself", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		click(main, R.id.billTab);
		next(BillListActivity.class);
		click(main, R.id.financialTab);
		next(FindMainActivity.class);
		click(main, R.id.accountTab);
		next(MeMainActivity.class);
		click(main, R.id.borrowTab);
		next(BorrowMainActivity.class);
	}
}
