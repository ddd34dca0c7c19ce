/*
 * Checks MainActivity's start-up version check against the newest version set on `server` before
 * each launch; the app itself is 1.0.0. start() launches, waits until no loading dialog is
 * showing, and returns the latest dialog: an update alert, or the loading dialog itself when
 * nothing is newer. setNewestVersion's second argument "1" makes the update forced, with a
 * negative button that exits, while "0" offers "later". Downloading ends by queuing an install
 * intent for the fetched file and finishing MainActivity.
 */
package com.dd.finance.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dd.finance.AppTestBase;
import com.dd.finance.MainActivity;
import com.dd.finance.R;
import com.mitatix.utils.diy.LoadingDialog;
import com.mitatix.utils.diy.MyAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The version check that MainActivity runs at its start (the app's own version is 1.0.0). */
public class VersionTest extends AppTestBase {

	/** Starts MainActivity; returns the dialog that its version check leaves once the stand-in has answered. */
	private Dialog start(MainActivity[] main) {
		// The array hands the launched activity back alongside the returned dialog.
		main[0] = launch(MainActivity.class);
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void aForcedNewerVersionDownloadsInstallsAndCloses() throws Exception {
		server.setNewestVersion("1.1.0", "1");
		MainActivity[] main = new MainActivity[1];
		Dialog ask = start(main);
		assertTrue(ask instanceof MyAlertDialog && ask.isShowing());
		assertEquals("软件版本更新", text(ask, R.id.title));
		assertEquals("新版本 1.1.0 为必须更新的版本，请立即更新。", text(ask, R.id.message));
		assertEquals("下载", text(ask, R.id.positiveButton));
		assertEquals("退出", text(ask, R.id.negativeButton));
		// the back key leaves a forced update showing: only its buttons close it
		ask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ask.isShowing());

		// Download shows a progress dialog, now the latest; the install intent is queued once the
		// download completes.
		click(ask.findViewById(R.id.positiveButton));
		Dialog progress = ShadowDialog.getLatestDialog();
		ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progress);
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The intent's data path is the downloaded file, a zip whose version.txt reads "1.1.0", so
		// it is the file served for that version.
		File apk = new File(install[0].getData().getPath());
		try (ZipFile zip = new ZipFile(apk)) {
			assertEquals("1.1.0", new String(zip.getInputStream(zip.getEntry("version.txt")).readAllBytes(), StandardCharsets.UTF_8));
		}
		// Max and progress both equal the file's length: progress counts bytes and ends full.
		assertEquals(apk.length(), bar.getMax());
		assertEquals(apk.length(), bar.getProgress());
		assertFalse(progress.isShowing());
		assertTrue(main[0].isFinishing());
	}

	@Test
	public void aSameVersionSaysNothingALaterOneCanWaitAForcedOneExits() {
		MainActivity[] main = new MainActivity[1];
		// With no newer version, only the loading dialog appears and no alert follows.
		assertTrue(start(main) instanceof LoadingDialog);

		server.setNewestVersion("1.1", "0"); // two parts, still newer than 1.0.0
		Dialog ask = start(main);
		assertEquals("以后再说", text(ask, R.id.negativeButton));
		click(ask.findViewById(R.id.negativeButton));
		assertFalse(ask.isShowing());
		// "Later" closes the alert, keeps MainActivity running and starts nothing.
		assertFalse(main[0].isFinishing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		server.setNewestVersion("2.0.0", "1");
		ask = start(main);
		// A forced update's negative button exits: the alert closes and MainActivity finishes.
		click(ask.findViewById(R.id.negativeButton));
		assertFalse(ask.isShowing());
		assertTrue(main[0].isFinishing());
	}
}
