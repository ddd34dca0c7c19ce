/*
 * Shared harness for app-level Robolectric tests. Before each test it starts a StandInServer on a
 * free port, points RequestNet at it through a system property and resets the click debounce;
 * afterwards it stops the server and clears the property. The helpers drive the real app. call and
 * upload send requests through the app's network classes and pump the main looper until a reply
 * lands. register and newUser build accounts from those calls. logIn, click, type and next act on
 * screens as a user would and read started activities from the application's Robolectric shadow.
 */
package com.dd.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.Color;

import backend.StandInServer;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dd.finance.account.ui.LoginActivity;
import com.mitatix.utils.net.RequestImageNet;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.ContinuationClickUtils;
import com.mitatix.utils.tools.MySharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric against the backend stand-in, started for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the operating system pick a free port, so baseUrl is known only after start.
		server = StandInServer.start(0);
		// Robolectric may set the clock back between tests: forget the last click, as a fresh start does
		Field lastClick = ContinuationClickUtils.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		// -500 matches the initial -INTERVAL, so the test's first tap is accepted whatever the
		// clock now reads.
		lastClick.setLong(null, -500);
		// Requests made during the test reach this server's base URL through this property.
		System.setProperty(RequestNet.SERVER_PROPERTY, server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		// Clearing the property keeps the next test, with its own port, from reaching a server
		// that has stopped.
		System.clearProperty(RequestNet.SERVER_PROPERTY);
	}

	protected static final String PASSWORD = "abc123";
	/**
	 * A static counter survives across tests in the JVM, so each register call gets a new mobile
	 * number even though every test starts a new server.
	 */
	private static int accounts;

	protected MySharedPreferences prefs() {
		return new MySharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** One call through the app's RequestNet; returns the reply, failing on a network error or result < 0. */
	protected JSONObject call(BiConsumer<Response.Listener<JSONObject>, Response.ErrorListener> request) {
		Object[] reply = new Object[1];
		// One slot holds whichever arrives, the JSON reply or the VolleyError; the listeners run
		// on the main looper, which waitFor pumps.
		request.accept(r -> reply[0] = r, (VolleyError e) -> reply[0] = e);
		waitFor(() -> reply[0] != null);
		// A reply without "result" counts as -1 and fails, and so does any error object.
		if (!(reply[0] instanceof JSONObject) || ((JSONObject) reply[0]).optInt("result", -1) < 0) {
			fail("call failed: " + reply[0]);
		}
		return (JSONObject) reply[0];
	}

	/** One upload through the app's RequestImageNet, with the logged-in user's default params. */
	protected JSONObject upload(String path, Map<String, File> files, Map<String, String> extra) throws Exception {
		// These are the logged-in user's default parameters, so upload is meant to follow logIn;
		// entries in extra replace defaults that have the same key.
		Map<String, String> params = new RequestNet(RuntimeEnvironment.getApplication()).getDefaultBodyParam();
		params.putAll(extra);
		Object[] reply = new Object[1];
		new RequestImageNet(RuntimeEnvironment.getApplication()).addPutUploadFileRequest(RequestNet.getServer() + path, files, params,
				r -> reply[0] = r, e -> reply[0] = e, null);
		waitFor(() -> reply[0] != null);
		// The reply or error is turned into text and parsed again; error text that is not JSON
		// makes this constructor throw.
		JSONObject json = new JSONObject(String.valueOf(reply[0]));
		if (json.optInt("result", -1) < 0) {
			fail("upload failed: " + json);
		}
		return json;
	}

	/** A picture file, as the camera would leave it. */
	protected File picture(String name) throws Exception {
		// The file goes in the app's FileDir, creating the directories if needed.
		File file = new File(AndroidTools.FileDir, name);
		file.getParentFile().mkdirs();
		// A 40 by 30 grey picture; the avatar tests later recognise it by that width and colour.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Registers a new mobile through the app's network calls; returns the mobile. */
	protected String register() {
		RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());
		// The third account, for example, is "13800000003"; four digits allow 9999 accounts per
		// run.
		String mobile = "1380000" + String.format("%04d", ++accounts);
		// verify makes the server issue an SMS code, which reg then reads back through
		// server.smsCode, so these two calls must stay in this order.
		call((l, e) -> net.verify(mobile, "REG", l, e));
		call((l, e) -> net.reg(mobile, PASSWORD, server.smsCode(mobile), "", "", l, e));
		return mobile;
	}

	/** Logs in from the login screen, as a user would; returns the MainActivity it opens. */
	protected MainActivity logIn(String mobile) {
		// Clearing the first-enter flag keeps the app from routing to the guide.
		prefs().setFirstEnter(false);
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.usernameEdt, mobile);
		type(login, R.id.passEdt, PASSWORD);
		click(login, R.id.loginBtn);
		// awaitNext rather than next, because MainActivity starts only after the login reply comes
		// back over the network.
		return awaitNext(MainActivity.class);
	}

	/** A new account, logged in; its credit line activated when asked (customer type 1001 or 1002). */
	protected String newUser(String customerType) throws Exception {
		String mobile = register();
		logIn(mobile);
		// null skips activation. Otherwise the steps run in order (ID card, face, education,
		// student card), and every upload reuses the same picture.
		if (customerType != null) {
			Map<String, File> files = new HashMap<String, File>();
			files.put("ID_A", picture("card.jpg"));
			Map<String, String> card = new HashMap<String, String>();
			card.put("custName", "张三");
			card.put("custIdNbr", "11010519900307123X");
			card.put("hukouAddress", "北京市朝阳区");
			card.put("customerType", customerType);
			upload("upload/activateIdCard", files, card);
			upload("upload/activateFace", files, new HashMap<String, String>());
			RequestNet net = new RequestNet(RuntimeEnvironment.getApplication());
			call((l, e) -> net.EduInfo("北京大学", "3", "2012", "2016", l, e));
			upload("upload/activateStudentCard", files, new HashMap<String, String>());
			logIn(mobile);
		}
		return mobile;
	}

	/** Lets the main looper run (replies arrive on it) until the condition holds. */
	protected void waitFor(BooleanSupplier condition) {
		// Thirty seconds of wall time. Each pass idles the looper and then sleeps 5 ms so network
		// threads can post their replies.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets time pass on the main looper, as a user would between two taps. */
	protected void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	protected void click(View v) {
		// 600 ms of looper time is more than the app's 500 ms debounce window, so consecutive
		// clicks are not dropped as double taps.
		pass(600);
		assertNotNull(v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen that the app started last: asserts its class and opens it as Android would. */
	protected <T extends Activity> T next(Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// taken once, and a later call sees the next intent or null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/** Waits until the app starts a screen, then opens it. */
	protected <T extends Activity> T awaitNext(Class<T> cls) {
		Intent[] started = new Intent[1];
		// The intent is stored inside the condition because a second call would have already lost
		// it.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), started[0].getComponent().getClassName());
		return launch(cls, started[0]);
	}
}
