/*
 * Launches the app from its launcher intent and checks first-start work: the home-screen shortcut
 * broadcast, removal of stale download files and the four-page guide that leads to login. A second
 * launch then goes straight to login without sending another shortcut.
 */
package com.cyvolio.remotedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.cyvolio.remotedownload.service.DownloadEngine;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class StartTest extends ScreenTestBase {

	private LoadingActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoadingActivity.class.getName(), launcher.getComponent().getClassName());
		return start(LoadingActivity.class, launcher);
	}

	@Test
	public void firstLaunchAddsShortcutCleansDownloadsAndGuidesToLoginLaterLaunchesLogIn() throws Exception {
		File downloads = new File(Environment.getExternalStorageDirectory(), DownloadEngine.DOWNLOAD_DEFAULT_PATH);
		downloads.mkdirs();
		File stale = new File(downloads, "old.td");
		File cfg = new File(downloads, "old.td.cfg");
		File kept = new File(downloads, "movie.mp4");
		// The .td file and its .td.cfg companion are expected to be removed on the first launch,
		// while movie.mp4 stays.
		assertTrue(stale.createNewFile() && cfg.createNewFile() && kept.createNewFile());

		launch();
		FirstUseFlipActivity guide = follow(FirstUseFlipActivity.class);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcasts.get(0).getAction());
		assertEquals("远程下载", broadcasts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		waitFor("stale files removed", () -> !stale.exists() && !cfg.exists());
		assertTrue(kept.exists());

		// four guide pages, then the login screen
		for (int page = 0; page < 4; page++) {
			// peekNextStartedActivity leaves the intent in place, so this shows no screen starts
			// until the last page is tapped.
			assertEquals(null, shadowOf(app).peekNextStartedActivity());
			// The flipper is the first child of the content root; tapping its current page moves
			// on to the next.
			ViewFlipper flipper = (ViewFlipper) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
			flipper.getCurrentView().performClick();
		}
		follow(LoginActivity.class);

		launch();
		follow(LoginActivity.class);
		// Only the first launch sent the shortcut broadcast.
		assertFalse(shadowOf(app).getBroadcastIntents().size() > 1);
	}
}
