/*
 * A Robolectric run that prints rather than checks. It starts WelcomeActivity against whatever
 * RequestNet.getServer reports, then handles up to five screens in turn. For each one it waits,
 * drains the main looper, prints the screen's class with every visible non-empty text, and builds
 * the next activity the app asked to start. It stops early when no screen is started and asserts
 * nothing.
 */
package com.dd.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitatix.utils.net.RequestNet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: opens the app at WelcomeActivity in Robolectric against the server that
 * -Dlender.server names, follows the screens it opens and prints each with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("server: " + RequestNet.getServer());
		Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The limit of five keeps screens that keep starting one another from looping forever.
		for (int i = 0; screen != null && i < 5; i++) {
			// The real sleep gives network replies time to arrive off the main thread, so draining
			// the looper then delivers them.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			StringBuilder texts = new StringBuilder();
			collect(screen.getWindow().getDecorView(), texts);
			System.out.println("screen: " + screen.getClass().getName() + texts);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// The next activity is built with the app's own intent, so its extras arrive as they
			// would on a device.
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private void collect(View v, StringBuilder out) {
		// isShown skips text inside hidden views, so only what a user would see is printed.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			out.append(" | ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
