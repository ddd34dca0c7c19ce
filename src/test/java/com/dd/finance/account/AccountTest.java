/*
 * Drives the account screens end to end on Robolectric: register, log in, reset and change the
 * login password, set and reset the pay password, and log out. Each test types into views and taps
 * buttons through the helpers here and in AppTestBase. It then checks the error tip, the toasts,
 * the activities started or finished, and the login values kept in prefs(). An SMS code is read
 * back from server.smsCode for the number it went to, so a test must first request it through
 * getCodeBtn with that number typed.
 */
package com.dd.finance.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.dd.finance.AppTestBase;
import com.dd.finance.MainActivity;
import com.dd.finance.R;
import com.dd.finance.account.ui.AccountSafeActivity;
import com.dd.finance.account.ui.LoginActivity;
import com.dd.finance.account.ui.RegisterActivity;
import com.dd.finance.account.ui.ResetLoginPasswordActivity;
import com.dd.finance.account.ui.ResetPayPasswordActivity;
import com.dd.finance.account.ui.SetPayPasswordActivity;
import com.dd.finance.account.ui.UpdateLoginPasswordActivity;
import com.dd.finance.me.ui.MeMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

	/** Types into the fields, then taps the button, as a user fills a form. */
	private void submit(Activity a, int button, Object... idText) {
		// idText holds pairs of view id then text, so an odd count throws on idText[i + 1]. For
		// example (R.id.usernameEdt, "13800") types one field and leaves the others as they were,
		// which the tests rely on when they resubmit after a failed check.
		for (int i = 0; i < idText.length; i += 2) {
			type(a, (Integer) idText[i], (String) idText[i + 1]);
		}
		// The button is tapped only after every listed field is typed, so its checks see the whole
		// form.
		click(a, button);
	}

	/** Taps the button, then waits until errorTipsTV shows a tip. */
	private String refused(Activity a, int button) {
		click(a, button);
		// Waits instead of reading at once because a server refusal shows only after the request
		// returns, not during the click.
		waitFor(() -> !text(a, R.id.errorTipsTV).isEmpty());
		return text(a, R.id.errorTipsTV);
	}

	/** Asks for the SMS code from a screen with getCodeBtn; returns the code the stand-in sent. */
	private String smsCode(Activity a, String mobile) {
		click(a, R.id.getCodeBtn);
		// The code button turning disabled is taken as the sign that the send went through, so the
		// toast and the code are read only after it.
		waitFor(() -> !a.findViewById(R.id.getCodeBtn).isEnabled());
		assertEquals("验证码已发送至您的手机", toast());
		// The code is looked up by number, so mobile must be the one typed on the screen.
		return server.smsCode(mobile);
	}

	/**
	 * Gives a six-digit code that always differs from the given one: "000000" becomes "111111",
	 * and anything else becomes "000000".
	 */
	private static String wrong(String code) {
		return code.equals("000000") ? "111111" : "000000";
	}

	/** Logs in from the login screen; returns the error tip, or "" when the next screen opened. */
	private String logInWith(String mobile, String password) {
		// Each call launches its own LoginActivity, so a screen left from an earlier call is not
		// reused.
		LoginActivity login = launch(LoginActivity.class);
		submit(login, R.id.loginBtn, R.id.usernameEdt, mobile, R.id.passEdt, password);
		// Either outcome ends the wait; a finished screen means the login was accepted, the tip
		// stays empty and "" is returned.
		waitFor(() -> login.isFinishing() || !text(login, R.id.errorTipsTV).isEmpty());
		return text(login, R.id.errorTipsTV);
	}

	/** A new user, logged in, on the account safety page opened from the me tab. */
	private AccountSafeActivity accountSafe() {
		MainActivity main = logIn(register());
		click(main, R.id.accountTab);
		MeMainActivity me = next(MeMainActivity.class);
		// The mobile number showing marks that the me page has loaded the user before its menu is
		// used.
		waitFor(() -> !text(me, R.id.mobileTv).isEmpty());
		click(me, R.id.acount_manager);
		return next(AccountSafeActivity.class);
	}

	@Test
	public void registerMakesTheAccountAndLogsIn() {
		RegisterActivity reg = launch(RegisterActivity.class);
		String mobile = "13912345678";
		type(reg, R.id.mobileEdt, mobile);
		String code = smsCode(reg, mobile);
		// With only the mobile filled, the register button stays disabled until the password and
		// code are typed.
		assertFalse(reg.findViewById(R.id.registerBtn).isEnabled());
		submit(reg, R.id.registerBtn, R.id.passwordEdt, PASSWORD, R.id.randcodeEdt, code);
		// Registering also logs the user in, and mobile and password land in prefs.
		awaitNext(MainActivity.class);
		assertTrue(prefs().getIsLogin());
		assertEquals(mobile, prefs().getMobile());
		assertEquals(PASSWORD, prefs().getPassword());
	}

	@Test
	public void registerWhoseLoginReplyCarriesANoticeOpensOnlyTheLoginScreen() {
		// A notice on the login reply sends the new user to the login screen instead of home.
		server.setLoginNotice("请重新登录");
		RegisterActivity reg = launch(RegisterActivity.class);
		String mobile = "13912345677";
		type(reg, R.id.mobileEdt, mobile);
		submit(reg, R.id.registerBtn, R.id.passwordEdt, PASSWORD, R.id.randcodeEdt, smsCode(reg, mobile));
		awaitNext(LoginActivity.class);
		// Gives any late start a second, so the null check below would catch a second screen.
		pass(1000);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(prefs().getIsLogin());
	}

	@Test
	public void registerShowsTheFormsChecksAndTheServersRefusals() {
		String taken = register();
		RegisterActivity reg = launch(RegisterActivity.class);
		type(reg, R.id.mobileEdt, taken);
		// A number already registered is refused at the code request, before any code is sent.
		assertEquals("该手机号已注册", refused(reg, R.id.getCodeBtn));

		String mobile = "13912340000";
		type(reg, R.id.mobileEdt, mobile);
		smsCode(reg, mobile);
		// Local checks run before the server: the five-character password is caught first, then
		// the unchecked agreement box, and only then does the code reach the server.
		submit(reg, R.id.registerBtn, R.id.passwordEdt, "abc12", R.id.randcodeEdt, "000000");
		assertEquals("密码至少输入6位", text(reg, R.id.errorTipsTV));
		type(reg, R.id.passwordEdt, PASSWORD);
		((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(false);
		click(reg, R.id.registerBtn);
		assertEquals("是否同意用户协议?", text(reg, R.id.errorTipsTV));
		((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(true);
		// The wrong code is built from the one the server sent, so the refusal comes from the
		// server and not from a local check.
		type(reg, R.id.randcodeEdt, wrong(server.smsCode(mobile)));
		assertEquals("验证码错误", refused(reg, R.id.registerBtn));
		assertFalse(prefs().getIsLogin());
	}

	@Test
	public void logInStoresTheUserAndOpensTheHomeScreenOnce() {
		String mobile = register();
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.usernameEdt, mobile);
		// With the password still empty, the login button is disabled.
		assertFalse(login.findViewById(R.id.loginBtn).isEnabled());
		submit(login, R.id.loginBtn, R.id.passEdt, PASSWORD);
		waitFor(login::isFinishing);
		List<String> started = new ArrayList<String>();
		// Drains every started intent so the assertion below proves that home was started exactly
		// once.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			started.add(i.getComponent().getClassName());
		}
		assertEquals(Arrays.asList(MainActivity.class.getName()), started);
		assertTrue(login.isFinishing());
		assertEquals(mobile, prefs().getUsername());
		assertEquals(mobile, prefs().getMobile());
		assertEquals(PASSWORD, prefs().getPassword());
		// A fresh account's login stores "-1" here; ActivationTest sees it become "1" once the
		// line is activated.
		assertEquals("-1", prefs().getCreditLineAuth());
	}

	@Test
	public void logInChecksTheFormThenShowsTheServersRefusal() {
		String mobile = register();
		LoginActivity login = launch(LoginActivity.class);
		// The account checks come in this order: empty, shorter than six, characters outside
		// letters, digits and @_., then an empty password. The password typed here stays for the
		// next two submits.
		submit(login, R.id.loginBtn, R.id.usernameEdt, "", R.id.passEdt, PASSWORD);
		assertEquals("请输入账户", text(login, R.id.errorTipsTV));
		submit(login, R.id.loginBtn, R.id.usernameEdt, "13800");
		assertEquals("账户至少输入6位", text(login, R.id.errorTipsTV));
		submit(login, R.id.loginBtn, R.id.usernameEdt, "abc#123");
		assertEquals("账户只能输入6位以上字母、数字及@_.字符", text(login, R.id.errorTipsTV));
		submit(login, R.id.loginBtn, R.id.usernameEdt, mobile, R.id.passEdt, "");
		assertEquals("请输入密码", text(login, R.id.errorTipsTV));
		type(login, R.id.passEdt, "wrong1");
		// A well-formed but wrong password is refused only by the server.
		assertEquals("账号或密码错误", refused(login, R.id.loginBtn));
		assertFalse(prefs().getIsLogin());

		MainActivity main = logIn(mobile);
		login = launch(LoginActivity.class);
		// A new login screen is prefilled with the logged-in user's mobile.
		assertEquals(mobile, text(login, R.id.usernameEdt));
		// Back on the login screen of a logged-in user also finishes home.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void resetTheLoginPasswordBySmsThenOnlyTheNewOneLogsIn() {
		String mobile = register();
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.usernameEdt, mobile);
		click(login, R.id.forgetPassBtn);
		ResetLoginPasswordActivity reset = next(ResetLoginPasswordActivity.class);
		// The mobile typed on the login screen is carried over to the reset screen.
		assertEquals(mobile, text(reset, R.id.mobileEdt));
		String code = smsCode(reset, mobile);
		// The two new passwords differ, and that is caught locally even though the code is right.
		submit(reset, R.id.submitBtn, R.id.randcodeEdt, code, R.id.passwordEdt, "new123", R.id.confirmPassEdt, "new124");
		assertEquals("两次密码不一致", text(reset, R.id.errorTipsTV));
		type(reset, R.id.randcodeEdt, wrong(code));
		type(reset, R.id.confirmPassEdt, "new123");
		assertEquals("验证码错误", refused(reset, R.id.submitBtn));
		type(reset, R.id.randcodeEdt, code);
		click(reset, R.id.submitBtn);
		awaitNext(LoginActivity.class);
		// After the reset the old password is refused, and only the new one logs in.
		assertEquals("账号或密码错误", logInWith(mobile, PASSWORD));
		assertEquals("", logInWith(mobile, "new123"));
		assertTrue(prefs().getIsLogin());
		next(MainActivity.class);

		ResetLoginPasswordActivity other = launch(ResetLoginPasswordActivity.class);
		// An unregistered number is refused at the code request.
		type(other, R.id.mobileEdt, "13700000000");
		assertEquals("该手机号尚未注册", refused(other, R.id.getCodeBtn));
	}

	@Test
	public void changeTheLoginPasswordFromAccountSafety() {
		click(accountSafe(), R.id.updateLoginPassTv);
		UpdateLoginPasswordActivity update = next(UpdateLoginPasswordActivity.class);
		submit(update, R.id.submitBtn, R.id.oldPasswordEdt, PASSWORD, R.id.newPasswordEdt, "new123", R.id.confirmPassEdt, "new12");
		// The confirmation mismatch is caught locally before the old password goes to the server;
		// the next submit fixes it and gets the server's own refusal.
		assertEquals("两次输入新密码不一致", text(update, R.id.errorTipsTV));
		submit(update, R.id.submitBtn, R.id.oldPasswordEdt, "wrong1", R.id.confirmPassEdt, "new123");
		// A local tip leaves submit enabled for another try.
		assertTrue(update.findViewById(R.id.submitBtn).isEnabled());
		assertEquals("原密码错误", refused(update, R.id.submitBtn));
		type(update, R.id.oldPasswordEdt, PASSWORD);
		click(update, R.id.submitBtn);
		waitFor(update::isFinishing);
		assertEquals("密码修改成功", toast());
		// A successful change replaces the password kept in prefs.
		assertEquals("new123", prefs().getPassword());
		String mobile = prefs().getMobile();
		assertEquals("账号或密码错误", logInWith(mobile, PASSWORD));
		assertEquals("", logInWith(mobile, "new123"));
	}

	@Test
	public void setThePayPasswordThenResetItBySms() {
		AccountSafeActivity safe = accountSafe();
		// Launched on top while the account safety page stays open for the pay reset below.
		SetPayPasswordActivity set = launch(SetPayPasswordActivity.class);
		// Unchecking the agreement box shows the tip at once and makes submit unclickable;
		// checking it again restores it.
		click(set, R.id.checkBox);
		assertEquals("是否同意用户协议?", text(set, R.id.errorTipsTV));
		assertFalse(set.findViewById(R.id.submitBtn).isClickable());
		click(set, R.id.checkBox);
		assertTrue(set.findViewById(R.id.submitBtn).isClickable());
		submit(set, R.id.submitBtn, R.id.passwordEdt, "pay123", R.id.confirmPassEdt, "pay124");
		assertEquals("两次密码不一致", text(set, R.id.errorTipsTV));
		// A pay password equal to the login password is refused, and that tip arrives later, hence
		// the wait.
		submit(set, R.id.submitBtn, R.id.passwordEdt, PASSWORD, R.id.confirmPassEdt, PASSWORD);
		waitFor(() -> !text(set, R.id.errorTipsTV).isEmpty());
		assertEquals("交易密码不能与登录密码相同", text(set, R.id.errorTipsTV));
		submit(set, R.id.submitBtn, R.id.passwordEdt, "pay123", R.id.confirmPassEdt, "pay123");
		waitFor(set::isFinishing);
		assertEquals("密码设置成功", toast());
		// A second set on the same account is refused, so changing it has to go through the reset
		// below.
		SetPayPasswordActivity again = launch(SetPayPasswordActivity.class);
		type(again, R.id.passwordEdt, "pay789");
		type(again, R.id.confirmPassEdt, "pay789");
		assertEquals("您已设置过交易密码，如需修改请重置交易密码", refused(again, R.id.submitBtn));

		click(safe, R.id.resetPayPassTv);
		ResetPayPasswordActivity reset = next(ResetPayPasswordActivity.class);
		String mobile = prefs().getMobile();
		// The reset screen comes prefilled with the logged-in mobile.
		assertEquals(mobile, text(reset, R.id.mobileEdt));
		String code = smsCode(reset, mobile);
		submit(reset, R.id.submitBtn, R.id.randcodeEdt, wrong(code), R.id.passwordEdt, "pay456",
				R.id.confirmPassEdt, "pay456");
		waitFor(() -> !text(reset, R.id.errorTipsTV).isEmpty());
		assertEquals("验证码错误", text(reset, R.id.errorTipsTV));
		// Only the code is retyped; the two new passwords from the refused submit stay in their
		// fields.
		submit(reset, R.id.submitBtn, R.id.randcodeEdt, code);
		waitFor(reset::isFinishing);
		assertEquals("密码重置成功", toast());
	}

	@Test
	public void logOutFromTheMeTabAfterTheDialogConfirms() {
		MainActivity main = logIn(register());
		click(main, R.id.accountTab);
		MeMainActivity me = next(MeMainActivity.class);
		waitFor(() -> !text(me, R.id.mobileTv).isEmpty());
		click(me, R.id.exitBtn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The negative button only dismisses the dialog; the user stays logged in.
		click(dialog.findViewById(R.id.negativeButton));
		assertFalse(dialog.isShowing());
		assertTrue(prefs().getIsLogin());
		click(me, R.id.exitBtn);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
		// Confirming logs out, opens the login screen and finishes both the me page and home.
		next(LoginActivity.class);
		assertFalse(prefs().getIsLogin());
		assertTrue(me.isFinishing());
		assertTrue(main.isFinishing());
	}
}
