/*
 * End-to-end tests of the account safety screen using accounts made on the StandInServer. They
 * cover its profile texts and links, changing the avatar from the gallery or the camera with
 * upload and reload, and the gesture lock's create, unlock, forget, lock-out and switch-off flows.
 * The test plays the external parts itself: PictureCamera shadows Camera so takePicture yields a
 * real JPEG, content URIs get registered streams, and activity results are fed back with
 * receiveResult. accountSafe reaches the screen through the tabs, and draw turns cell numbers into
 * touch events on a LockPatternView.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.MainActivity;
import com.dd.finance.R;
import com.dd.finance.WelcomeActivity;
import com.dd.finance.account.ui.AccountSafeActivity;
import com.dd.finance.account.ui.GesturePassCreateActivity;
import com.dd.finance.account.ui.GesturePassUnlockActivity;
import com.dd.finance.account.ui.LoginActivity;
import com.dd.finance.account.ui.RegisterActivity;
import com.dd.finance.account.ui.ResetPayPasswordActivity;
import com.dd.finance.account.ui.UpdateLoginPasswordActivity;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.me.ui.MeAuthenticationActivity;
import com.dd.finance.me.ui.MeMainActivity;
import com.mitatix.camera.activity.RectCameraActivity;
import com.mitatix.utils.diy.lockpattern.LockPatternView;
import com.mitatix.utils.net.RequestNet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@Config(shadows = AccountSafeTest.PictureCamera.class)
public class AccountSafeTest extends AppTestBase {

	/** The device's camera: hands the JPEG callback a real picture. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/** From the me tab's account button to account safety, with the profile the me screen loaded. */
	private AccountSafeActivity accountSafe(String mobile) {
		// Every call logs in again, so each one also opens a new MainActivity.
		MainActivity main = logIn(mobile);
		click(main, R.id.accountTab);
		MeMainActivity me = next(MeMainActivity.class);
		// Waiting for the mobile text makes sure the me screen's profile request has answered
		// before account safety opens with that profile.
		waitFor(() -> text(me, R.id.mobileTv).length() > 0);
		click(me, R.id.acount_manager);
		return next(AccountSafeActivity.class);
	}

	/**
	 * Removes and returns the next started intent, or returns null; each call uses one up.
	 */
	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Draws a pattern of cells (row * 3 + column) with the finger. */
	private void draw(Activity a, int viewId, int... cells) {
		LockPatternView v = (LockPatternView) a.findViewById(viewId);
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < cells.length; i++) {
			// Each cell is aimed at the centre of its third of the view. Cell 5, for example, is
			// row 1, column 2, so x is 2.5/3 of the width and y is 1.5/3 of the height.
			x = (cells[i] % 3 + 0.5f) * v.getWidth() / 3;
			y = (cells[i] / 3 + 0.5f) * v.getHeight() / 3;
			// All events share one timestamp; the first is DOWN and the rest MOVE, so the view
			// sees one continuous stroke.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// UP at the last point ends the stroke, and draining the looper lets the view's handling
		// of the pattern run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the avatar shows the uploaded picture (its width and colour), fetched from the stand-in. */
	private void awaitAvatar(Activity a, int width, int color) {
		ImageView avatar = (ImageView) a.findViewById(R.id.avatarImg);
		// The image loads asynchronously, so this polls; the width and the pixel at (5,5) tell the
		// uploaded picture apart from whatever the view showed before.
		waitFor(() -> {
			Drawable d = avatar.getDrawable();
			Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			return b != null && b.getWidth() == width && b.getPixel(5, 5) == color;
		});
	}

	@Test
	public void accountSafetyShowsTheProfileAndOpensItsLinks() throws Exception {
		String mobile = newUser(null);
		AccountSafeActivity safe = accountSafe(mobile);
		// A new account that is not activated shows a nickname made of a fixed prefix and the
		// mobile's last four digits, plus the not-activated status.
		assertEquals("用户" + mobile.substring(7), text(safe, R.id.nickNameTv));
		assertEquals("未激活", text(safe, R.id.authTv));
		click(safe, R.id.updateLoginPassTv);
		next(UpdateLoginPasswordActivity.class);
		click(safe, R.id.resetPayPassTv);
		next(ResetPayPasswordActivity.class);
		click(safe, R.id.authLay);
		next(ActivationStep1Activity.class);
		// Only the status link finishes account safety; the two password links leave it open.
		assertTrue(safe.isFinishing());

		// Customer type 1001 runs the activation uploads, after which the card name becomes the
		// nickname and the status reads activated.
		safe = accountSafe(newUser("1001"));
		assertEquals("张三", text(safe, R.id.nickNameTv));
		assertEquals("已激活", text(safe, R.id.authTv));
		click(safe, R.id.authLay);
		next(MeAuthenticationActivity.class);
	}

	@Test
	public void avatarFromTheGalleryIsUploadedShownAndKeptInTheProfile() throws Exception {
		String mobile = newUser(null);
		AccountSafeActivity safe = accountSafe(mobile);
		click(safe, R.id.avatarLay);
		// The avatar row opens a dialog, and its gallery button starts a pick intent.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.pic));
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// the gallery's part: the picked picture
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// registerInputStream lets the content resolver open this URI and return the file that
		// picture wrote.
		shadowOf(safe.getContentResolver()).registerInputStream(uri, new FileInputStream(picture("pick.jpg")));
		// Delivers the gallery's answer to the pending pick request, with the picked URI as its
		// data.
		shadowOf(safe).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// 40 and grey are the size and fill that picture uses, so a match shows the picked file
		// was uploaded and fetched back.
		awaitAvatar(safe, 40, Color.GRAY);

		// A fresh login and a new account safety screen show the same avatar, so it was kept in
		// the profile and not only shown on screen.
		awaitAvatar(accountSafe(mobile), 40, Color.GRAY);
	}

	@Test
	public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
		AccountSafeActivity safe = accountSafe(newUser(null));
		click(safe, R.id.avatarLay);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.camera));
		// Until storage reports as mounted, the camera choice only shows this toast, which is why
		// the state is set next.
		assertEquals("拍照功能需要插入存储卡.", toast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(safe, R.id.avatarLay);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.camera));
		Intent shoot = started();
		RectCameraActivity camera = launch(RectCameraActivity.class, shoot);
		// the device's part: the preview surface comes up, and the camera opens
		ViewGroup root = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup mask = (ViewGroup) root.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) mask.getChildAt(0)).getFakeSurfaceHolder();
		// A 480 by 640 surface change comes first, so the camera screen has its surface before
		// capture is pressed.
		holder.emitSurfaceChanged(0, 480, 640);
		// Capture reaches PictureCamera.takePicture, which answers at once; ok then accepts the
		// shot and sets the screen's result.
		click(camera, R.id.btn_capture);
		click(camera, R.id.btn_ok);
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceDestroyed(holder); // the screen closes: the camera is released
		}
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The camera's result goes back to account safety, which answers by starting a crop of the
		// saved photo.
		shadowOf(safe).receiveResult(shoot, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

		Intent crop = started();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The photoPath extra names the saved file, which must be non-empty and must be the crop's
		// data URI.
		File photo = new File(shadowOf(camera).getResultIntent().getStringExtra("photoPath"));
		assertTrue(photo.length() > 0);
		assertEquals(Uri.fromFile(photo), crop.getData());
		// the crop app's part: the cropped picture
		Bitmap cropped = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		// The crop answer carries its bitmap in the "data" extra; 96 by 96 blue differs from
		// picture's 40 by 30 grey, so awaitAvatar can pass only on the cropped image.
		shadowOf(safe).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		awaitAvatar(safe, 96, Color.BLUE);
	}

	/**
	 * The create screen and the unlock screen each have their own pattern view id.
	 */
	private static final int CREATE = R.id.gesturepwd_create_lockview, UNLOCK = R.id.gesturepwd_unlock_lockview;

	/** Turns the lock on from account safety with a pattern drawn twice. */
	private void lockOn(AccountSafeActivity safe, int... pattern) {
		// The slip turns the setting on and opens the create screen; both drawings must match.
		click(safe, R.id.gestureSlip);
		GesturePassCreateActivity create = next(GesturePassCreateActivity.class);
		draw(create, CREATE, pattern);
		// The 1.5 s gap lets the screen's delayed steps after one drawing run before the next
		// drawing starts.
		pass(1500);
		draw(create, CREATE, pattern);
		assertTrue(create.isFinishing());
		// Takes the intent back to account safety, so later started() calls see only what comes
		// after it.
		started(); // back to the open page
	}

	@Test
	public void gestureLockOnSavesThePatternAndReturnsToTheOpenPage() throws Exception {
		AccountSafeActivity safe = accountSafe(newUser(null));
		click(safe, R.id.gestureSlip);
		// The setting is already on before any pattern has been drawn.
		assertTrue(prefs().getIsOpenGesture());
		GesturePassCreateActivity create = next(GesturePassCreateActivity.class);
		// Three cells fall short of the four-point minimum and leave the screen on the first
		// entry. 0,1,2,5 is then accepted, 0,1,2,4 mismatches it, and the original 0,1,2,5
		// confirms.
		draw(create, CREATE, 0, 1, 2);
		assertEquals("最少连接4个点,请重新输入", text(create, R.id.gesturepwd_create_text));
		pass(1500);
		draw(create, CREATE, 0, 1, 2, 5);
		assertEquals("请再次输入手势密码", text(create, R.id.gesturepwd_create_text));
		pass(1500);
		draw(create, CREATE, 0, 1, 2, 4);
		assertEquals("两次手势密码不一致", text(create, R.id.gesturepwd_create_text));
		pass(1500);
		draw(create, CREATE, 0, 1, 2, 5);
		assertEquals("密码设置成功", toast());
		assertTrue(create.isFinishing());
		Intent back = started();
		assertEquals(AccountSafeActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP with SINGLE_TOP: Android hands the intent to the open page instead of a new one without "bean"
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		assertEquals(flags, back.getFlags() & flags);
		assertFalse(safe.isFinishing());
	}

	@Test
	public void registeringWithTheLockOnDrawsAPatternThenOpensMain() throws Exception {
		lockOn(accountSafe(newUser(null)), 0, 4, 8, 5);
		// exitSys logs out but keeps the gesture flag, so registering a new number still asks for
		// a pattern.
		prefs().exitSys(); // logged out: the lock setting stays
		RegisterActivity reg = launch(RegisterActivity.class);
		String mobile = "13912349999";
		type(reg, R.id.mobileEdt, mobile);
		click(reg, R.id.getCodeBtn);
		// The server holds the SMS code only after the get-code request has been answered, hence
		// the wait.
		waitFor(() -> server.smsCode(mobile) != null);
		type(reg, R.id.passwordEdt, PASSWORD);
		type(reg, R.id.randcodeEdt, server.smsCode(mobile));
		click(reg, R.id.registerBtn);
		// awaitNext is needed because the register reply comes over the network.
		GesturePassCreateActivity create = awaitNext(GesturePassCreateActivity.class);
		draw(create, CREATE, 0, 1, 2, 5);
		pass(1500);
		draw(create, CREATE, 0, 1, 2, 5);
		assertTrue(create.isFinishing());
		next(MainActivity.class);
		// The stored mobile has switched to the newly registered number.
		assertEquals(mobile, prefs().getMobile());
	}

	@Test
	public void theRightPatternLogsInAgainAtTheNextStart() throws Exception {
		String mobile = newUser(null);
		lockOn(accountSafe(mobile), 0, 4, 8, 5);
		launch(WelcomeActivity.class);
		GesturePassUnlockActivity unlock = next(GesturePassUnlockActivity.class);
		// The mobile is shown masked, e.g. "13800000001" becomes "138 **** 0001".
		assertEquals(mobile.substring(0, 3) + " **** " + mobile.substring(7), text(unlock, R.id.gesturepwd_unlock_text));
		// Two cells are too short and cost no attempt: the first wrong pattern still leaves 2
		// tries, so three are allowed in all.
		draw(unlock, UNLOCK, 0, 1);
		assertEquals("输入长度不够，请重试", text(unlock, R.id.gesturepwd_unlock_error_text));
		// The unlock screen gets 2 s between drawings.
		pass(2000);
		draw(unlock, UNLOCK, 0, 1, 2, 5);
		assertEquals("密码错误，还可以再输入2次", text(unlock, R.id.gesturepwd_unlock_error_text));
		pass(2000);
		draw(unlock, UNLOCK, 0, 4, 8, 5);
		// The right pattern logs in with the stored credentials and opens MainActivity.
		awaitNext(MainActivity.class);

		// the login password changed elsewhere: the stored one is refused and the refusal shown
		RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());
		// Changing the password through RequestNet as the logged-in user makes the stored login
		// password stale for the next unlock.
		call((l, e) -> net.ChangePassword(PASSWORD, "xyz789", l, e));
		launch(WelcomeActivity.class);
		GesturePassUnlockActivity again = next(GesturePassUnlockActivity.class);
		draw(again, UNLOCK, 0, 4, 8, 5);
		// The refusal arrives with the server's reply, so this polls, and afterwards no screen may
		// have been started.
		waitFor(() -> text(again, R.id.gesturepwd_unlock_error_text).equals("账号或密码错误"));
		assertNull(started());
	}

	@Test
	public void forgetAndThreeMissesLeadToLoginWhereTheUserGetsInAgain() throws Exception {
		String mobile = newUser(null);
		lockOn(accountSafe(mobile), 0, 4, 8, 5);
		launch(WelcomeActivity.class);
		// The forget link goes straight to login.
		click(next(GesturePassUnlockActivity.class), R.id.gesturepwd_unlock_forget);
		next(LoginActivity.class);

		launch(WelcomeActivity.class);
		GesturePassUnlockActivity unlock = next(GesturePassUnlockActivity.class);
		// Three wrong patterns, 2 s apart, use up every attempt; the third shows the lock-out
		// toast, opens login and logs the user out.
		for (int i = 0; i < 3; i++) {
			pass(2000);
			draw(unlock, UNLOCK, 0, 1, 2, 5);
		}
		assertEquals("您已3次输错密码，请登录后重新设置手势密码", toast());
		next(LoginActivity.class);
		assertFalse(prefs().getIsLogin());
		// The same password still logs in after the lock-out.
		logIn(mobile);
	}

	@Test
	public void gestureLockOffAsksForTheLoginPasswordThenOpensMainAtTheNextStart() throws Exception {
		AccountSafeActivity safe = accountSafe(newUser(null));
		lockOn(safe, 0, 1, 2, 5, 8);
		// With the lock on, the slip opens a password dialog instead of switching the lock off.
		click(safe, R.id.gestureSlip);
		Dialog verify = ShadowDialog.getLatestDialog();
		assertTrue(verify.isShowing());
		((TextView) verify.findViewById(R.id.passEdt)).setText("wrong1");
		click(verify.findViewById(R.id.confirmBtn));
		// A wrong password keeps the dialog open with an error and leaves the gesture setting on.
		assertEquals("您输入的密码错误.", ((TextView) verify.findViewById(R.id.errorTipsTV)).getText().toString());
		assertTrue(prefs().getIsOpenGesture());
		((TextView) verify.findViewById(R.id.passEdt)).setText(PASSWORD);
		click(verify.findViewById(R.id.confirmBtn));
		assertFalse(verify.isShowing());
		assertFalse(prefs().getIsOpenGesture());
		// Switching the lock off starts no screen, and the next start goes straight to
		// MainActivity.
		assertNull(started());
		launch(WelcomeActivity.class);
		next(MainActivity.class);
	}
}
