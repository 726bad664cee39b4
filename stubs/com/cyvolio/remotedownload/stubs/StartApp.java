/*
 * The app's start under Robolectric, which stands in for the Android host. It does the host's
 * part and no more: it takes the launcher activity from the manifest as Android's launcher does,
 * starts it, runs the main looper with the clock moving, follows each activity that is started,
 * and prints each screen's activity and its visible texts, until a screen waits for the user.
 * -Dstarts=2 starts the app a second time with the same preferences.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstarts=2
 */
package com.cyvolio.remotedownload.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 1; i <= Integer.getInteger("starts", 1); i++) {
			System.out.println("== start " + i);
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			while (intent != null) {
				// The previous activity stays resumed here, while on Android starting a new
				// activity first pauses the current one.
				Activity activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
				intent = null;
				// The screen waits for the user once nothing new is started for five seconds.
				for (int tick = 0; tick < 50 && intent == null; tick++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
					intent = shadowOf(app).getNextStartedActivity();
				}
				System.out.println("[" + activity.getClass().getSimpleName() + "]");
				print(activity.getWindow().getDecorView());
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != null && dialog.isShowing()) {
					System.out.println("  (dialog)");
					print(dialog.getWindow().getDecorView());
				}
			}
		}
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
