/*
 * Drives the activation steps of the credit line on Robolectric, from the ID card photo through
 * the face check, education and student card photos. DeviceCamera replaces the platform camera so
 * that a capture hands back whatever picture the test put in front of it. photo builds that
 * picture as a JPEG whose comment segment holds the lines the camera screens read. Tests either
 * walk a step's screen or pass it with upload and API calls, then check how far the server has got
 * through state(). Camera screens need their surface brought up by shoot and taken down by closed.
 */
package com.dd.finance.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.R;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.activation.ui.ActivationStep2Activity;
import com.dd.finance.activation.ui.ActivationStep3Activity;
import com.dd.finance.activation.ui.ActivationStep4Activity;
import com.dd.finance.activation.ui.ActivationStep5Activity;
import com.dd.finance.activation.ui.ActivationStep6Activity;
import com.dd.finance.activation.ui.IDCameraActivity;
import com.dd.finance.borrow.ui.BorrowMainActivity;
import com.dd.finance.me.ui.MeMainActivity;
import com.dd.finance.quota.ui.LimitMainActivity;
import com.mitatix.camera.activity.RectCameraActivity;
import com.mitatix.camera.view.MaskSurfaceView;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.net.RequestNet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * Applies DeviceCamera to every test in the class, so the camera screens get pictures without
 * hardware.
 */
@Config(shadows = ActivationTest.DeviceCamera.class)
public class ActivationTest extends AppTestBase {

	/** The device's camera: hands the JPEG callback the picture in front of it. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static, so one value serves every Camera; nothingInFront resets it before each test, and
		 * the empty array is what the screens see as a failed shot.
		 */
		static byte[] picture = new byte[0];
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called, at once and on the caller's thread, so the picture
			// has been delivered when the capture click returns; shutter and raw are ignored.
			jpeg.onPictureTaken(picture, real);
		}
	}

	@Before
	public void nothingInFront() {
		// Keeps a picture set by an earlier test from reaching this one.
		DeviceCamera.picture = new byte[0];
	}

	/** A JPEG photo whose comment segment carries the card's printed lines. */
	private static byte[] photo(String text) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.LTGRAY);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		byte[] image = jpeg.toByteArray(), lines = text.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two bytes are the JPEG start-of-image marker, and the comment segment goes
		// right after them, ahead of every other segment.
		out.write(image, 0, 2);
		// 0xFF 0xFE is the JPEG comment marker, followed by a big-endian length that counts its
		// own two bytes: 10 bytes of text give 12, written 0x00 0x0C.
		out.write(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) ((lines.length + 2) >> 8), (byte) (lines.length + 2) });
		out.write(lines);
		// The rest of the image follows unchanged, so the result still decodes as the gray bitmap.
		out.write(image, 2, image.length - 2);
		return out.toByteArray();
	}

	/** The camera screen's preview surface, which the device brings up and takes down. */
	private static FakeSurfaceHolder surface(Activity camera) {
		// Follows the camera screen's layout: the first child of the content root holds the
		// MaskSurfaceView first, and its first child is the SurfaceView; a change to that layout
		// breaks this lookup.
		ViewGroup root = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		MaskSurfaceView mask = (MaskSurfaceView) root.getChildAt(0);
		return shadowOf((SurfaceView) mask.getChildAt(0)).getFakeSurfaceHolder();
	}

	/** Points the camera screen at the picture and takes it. */
	private void shoot(Activity camera, byte[] picture) {
		// Reports a 1080 by 1920 surface first, so the screen's surface callbacks have run before
		// capture is tapped.
		surface(camera).emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
		DeviceCamera.picture = picture;
		click(camera, R.id.btn_capture);
	}

	/** The camera screen is gone: its surface goes, and the camera is released. */
	private static void closed(Activity camera) {
		FakeSurfaceHolder holder = surface(camera);
		// Every registered callback is told that the surface is gone, since nothing else here
		// destroys it when the screen finishes.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceDestroyed(holder);
		}
	}

	/** Step 1 to step 2 through the ID camera, with a card carrying these lines. */
	private ActivationStep2Activity card(String name, String idnumber) throws Exception {
		click(launch(ActivationStep1Activity.class), R.id.submitBtn);
		IDCameraActivity camera = next(IDCameraActivity.class);
		// key=value lines in the photo's comment, which the camera screen reads as the card's
		// fields.
		shoot(camera, photo("name=" + name + "\nidnumber=" + idnumber + "\naddress=北京市海淀区中关村大街1号\n"));
		click(camera, R.id.btn_ok);
		// Accepting a card it can read finishes the camera screen.
		assertTrue(camera.isFinishing());
		closed(camera);
		return next(ActivationStep2Activity.class);
	}

	/** Waits for the app's question and confirms it. */
	private void confirm() {
		// Waits for the app's own MyAlertDialog to be showing, since the request that opens it may
		// still be running.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
	}

	private String state() {
		RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());
		// optString gives "" when the reply has no state; the tests expect "0" before the card,
		// "1" after it, "2" after the face check and "3" after education.
		return call((l, e) -> net.ActivationStepView(l, e)).optString("state");
	}

	/**
	 * Moves the server past a step without its screen by sending an ID_A file and fixed customer
	 * fields; the tests pass "activateIdCard" or "activateFace".
	 */
	private void upload(String what) throws Exception {
		Map<String, File> files = new HashMap<String, File>();
		files.put("ID_A", picture("a.jpg"));
		Map<String, String> params = new HashMap<String, String>();
		params.put("custName", "张三");
		params.put("custIdNbr", "11010519900307123X");
		params.put("hukouAddress", "北京市朝阳区");
		params.put("customerType", "1001");
		upload("upload/" + what, files, params);
	}

	@Test
	public void theEntriesOpenTheStepTheServerHasReached() throws Exception {
		newUser(null);
		BorrowMainActivity borrow = launch(BorrowMainActivity.class);
		waitFor(() -> text(borrow, R.id.actBtn).equals("激活额度"));
		click(borrow, R.id.actBtn);
		// A new user with nothing done is taken from the borrow home to step 1.
		awaitNext(ActivationStep1Activity.class);

		upload("activateIdCard");
		MeMainActivity me = launch(MeMainActivity.class);
		click(me, R.id.bankcardLay);
		// Once the card is on the server, the bank card entry asks first and then opens step 3.
		confirm();
		next(ActivationStep3Activity.class);

		upload("activateFace");
		LimitMainActivity limit = launch(LimitMainActivity.class);
		// After the face upload, the Alipay entry opens step 5, and after EduInfo the QQ entry
		// opens step 6.
		click(limit, R.id.bindAlipayLay);
		confirm();
		awaitNext(ActivationStep5Activity.class);

		RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());
		call((l, e) -> net.EduInfo("北京大学", "3", "2012", "2016", l, e));
		click(limit, R.id.bindQQLay);
		confirm();
		awaitNext(ActivationStep6Activity.class);
	}

	@Test
	public void theCardPhotoIsReadConfirmedAndUploaded() throws Exception {
		newUser(null);
		ActivationStep2Activity step2 = card("李四", "11010519900307123X");
		// The lines read from the photo fill the step 2 form.
		assertEquals("李四", text(step2, R.id.nameEdt));
		assertEquals("11010519900307123X", text(step2, R.id.idcardEdt));
		click(step2, R.id.customerType2Box);
		click(step2, R.id.submitBtn);
		confirm();
		awaitNext(ActivationStep3Activity.class);
		assertTrue(step2.isFinishing());
		assertEquals("1", state());
		RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());
		JSONObject me = call((l, e) -> net.me(l, e));
		assertEquals("李四", me.optString("realName"));
		// customerType2Box is sent as 1002.
		assertEquals("1002", me.optString("customerType"));
	}

	@Test
	public void step2ShowsWhatStopsTheCard() throws Exception {
		newUser(null);
		// A 15-digit number gets past the local checks and is refused only by the server, after
		// the confirmation.
		ActivationStep2Activity step2 = card("王五", "110105199003071");
		click(step2, R.id.submitBtn);
		// The local checks come in this order: no identity box chosen, a digit in the name, then
		// an empty name.
		assertEquals("请选择您的身份", text(step2, R.id.errorTipsTV));
		type(step2, R.id.nameEdt, "王5");
		click(step2, R.id.customerType1Box);
		click(step2, R.id.submitBtn);
		assertEquals("联系人姓名不能包含数字", text(step2, R.id.errorTipsTV));
		type(step2, R.id.nameEdt, "");
		click(step2, R.id.submitBtn);
		assertEquals("请输入您的姓名", text(step2, R.id.errorTipsTV));
		type(step2, R.id.nameEdt, "王五");
		click(step2, R.id.submitBtn);
		confirm();
		waitFor(() -> text(step2, R.id.errorTipsTV).equals("身份证号码格式错误"));
		assertFalse(step2.isFinishing());
		// A refused card leaves the server at "0".
		assertEquals("0", state());
	}

	@Test
	public void theCameraScreenKeepsAPictureItCannotRead() throws Exception {
		newUser(null);
		IDCameraActivity camera = launch(IDCameraActivity.class);
		// An empty picture fails the shot itself; a picture with only a name is taken but refused
		// on accept, and the screen stays open with capture shown again.
		shoot(camera, new byte[0]);
		assertEquals("拍照失败，请重新拍摄", toast());
		shoot(camera, photo("name=赵六\n"));
		click(camera, R.id.btn_ok);
		assertEquals("未能识别身份证信息，请重新拍摄", toast());
		assertFalse(camera.isFinishing());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_capture).getVisibility());
		closed(camera);
	}

	@Test
	public void theFaceCheckPassesOnAPictureAndOpensStep5() throws Exception {
		newUser(null);
		upload("activateIdCard");
		click(launch(ActivationStep3Activity.class), R.id.submitBtn);
		ActivationStep4Activity step4 = next(ActivationStep4Activity.class);
		click(step4, R.id.main_bottom_start);
		// The first try gets the empty picture left by nothingInFront, so no face is found and the
		// server stays at "1".
		assertEquals("未检测到人脸，请重试", text(step4, R.id.main_tips_bottom));
		assertEquals("1", state());
		// Any picture that decodes passes the face check.
		DeviceCamera.picture = photo("");
		click(step4, R.id.main_bottom_start);
		awaitNext(ActivationStep5Activity.class);
		assertEquals("2", state());
	}

	/** Opens the button's list and taps its row. */
	private String pick(Activity a, int button, int row) {
		click(a, button);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) pop.getContentView().findViewById(R.id.listView);
		// The row's view comes from the adapter, so the click carries a real item view.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// Picking closes the list, and the button's new text is returned.
		assertFalse(pop.isShowing());
		return text(a, button);
	}

	private static String year(int offset) {
		// Worked out at run time from the current year Y, so year(-4) is Y-4 as a string and the
		// expected rows below stay true.
		return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + offset);
	}

	@Test
	public void educationIsChosenFromSuggestionsAndLists() throws Exception {
		newUser(null);
		upload("activateIdCard");
		upload("activateFace");
		ActivationStep5Activity step5 = launch(ActivationStep5Activity.class);
		AutoCompleteTextView school = (AutoCompleteTextView) step5.findViewById(R.id.autoTv);
		type(step5, R.id.autoTv, "华中");
		// Suggestions arrive from the server later; three are expected for this prefix.
		waitFor(() -> school.getAdapter() != null && school.getAdapter().getCount() == 3);
		assertEquals("华中科技大学", school.getAdapter().getItem(0));
		type(step5, R.id.autoTv, (String) school.getAdapter().getItem(0));
		// Degree row 1, start row 4 and end row 5 are expected to show the values asserted here.
		assertEquals("本科", pick(step5, R.id.degreeBtn, 1));
		assertEquals(year(-4), pick(step5, R.id.startTimeBtn, 4));
		assertEquals(year(0), pick(step5, R.id.endTimeBtn, 5));
		assertTrue(step5.findViewById(R.id.submitBtn).isEnabled());
		click(step5, R.id.submitBtn);
		confirm();
		awaitNext(ActivationStep6Activity.class);
		assertEquals("3", state());
	}

	@Test
	public void step5ShowsAMissingFieldAndTheServersRefusals() throws Exception {
		newUser(null);
		upload("activateIdCard");
		upload("activateFace");
		ActivationStep5Activity step5 = launch(ActivationStep5Activity.class);
		assertTrue(step5.findViewById(R.id.submitBtn).isEnabled());
		click(step5, R.id.submitBtn);
		// An empty school is caught locally while submit is still enabled.
		assertEquals("请输入您的学校全称", text(step5, R.id.errorTipsTV));
		type(step5, R.id.autoTv, "火星大学");
		// Typing a name that was not taken from the suggestions disables submit.
		assertFalse(step5.findViewById(R.id.submitBtn).isEnabled());
		pick(step5, R.id.degreeBtn, 0);
		pick(step5, R.id.startTimeBtn, 0);
		pick(step5, R.id.endTimeBtn, 5);
		click(step5, R.id.submitBtn);
		confirm();
		// The server refuses a school that is not in its suggestion list.
		waitFor(() -> text(step5, R.id.errorTipsTV).equals("请从提示列表中选择学校"));
		type(step5, R.id.autoTv, "南开大学");
		click(step5, R.id.submitBtn);
		confirm();
		// With start row 0 and end row 5, the server refuses the years.
		waitFor(() -> text(step5, R.id.errorTipsTV).equals("入学和毕业年份不合理"));
		assertFalse(step5.isFinishing());
		assertEquals("2", state());
	}

	/** Takes one student card photo through the camera screen that the tap opens. */
	private void studentCard(ActivationStep6Activity step6, int img) throws Exception {
		click(step6, img);
		// Step 6 starts the camera for a result; the intent is caught here, and the round trip is
		// played out by hand.
		ShadowActivity.IntentForResult asked = shadowOf(step6).getNextStartedActivityForResult();
		assertEquals(RectCameraActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Launched with that same intent, so the camera gets its extras.
		RectCameraActivity camera = launch(RectCameraActivity.class, asked.intent);
		shoot(camera, photo(""));
		click(camera, R.id.btn_ok);
		closed(camera);
		// Passes the camera's result code and intent back to step 6 as its result.
		shadowOf(step6).receiveResult(asked.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	@Test
	public void studentCardPhotosActivateTheLineThatTheBorrowHomeShows() throws Exception {
		newUser(null);
		upload("activateIdCard");
		upload("activateFace");
		RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());
		call((l, e) -> net.EduInfo("北京大学", "3", "2012", "2016", l, e));
		// Built with a controller so the test can stop home while step 6 runs and bring it back
		// afterwards.
		ActivityController<BorrowMainActivity> home = Robolectric.buildActivity(BorrowMainActivity.class).setup();
		BorrowMainActivity borrow = home.get();
		click(borrow, R.id.actBtn);
		ActivationStep6Activity step6 = awaitNext(ActivationStep6Activity.class);
		home.pause().stop();
		studentCard(step6, R.id.photo1Img);
		// Submit is enabled only once both photos are in.
		assertFalse(step6.findViewById(R.id.submitBtn).isEnabled());
		studentCard(step6, R.id.photo2Img);
		assertTrue(step6.findViewById(R.id.submitBtn).isEnabled());
		click(step6, R.id.submitBtn);
		waitFor(() -> step6.isFinishing());
		assertEquals("额度激活成功", toast());
		assertEquals("1", prefs().getCreditLineAuth());

		// Restarting and resuming home makes it reload, and it then shows the activated line of
		// 4000.0.
		home.restart().resume();
		waitFor(() -> text(borrow, R.id.actContent).equals("4000.0"));
		assertEquals("提升额度", text(borrow, R.id.actBtn));
		boolean told = false;
		// Every shown dialog is scanned, since the one with the message need not be the latest.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(R.id.message);
			told |= d.isShowing() && message != null && message.getText().toString().equals("您现在已经是一个有额度的人了,马上去借款吧");
		}
		assertTrue(told);
	}
}
