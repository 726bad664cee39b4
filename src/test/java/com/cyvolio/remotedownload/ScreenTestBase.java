/*
 * Shared base for the screen tests: runs activities under Robolectric, resets the app's static
 * singletons and flags before each test and stops the task-update timer after it. Helpers chain
 * the screens as a user would: signIn opens the device list, bindByKey adds a downloader through
 * the add cell, openDownloader opens its task screen and openNewTaskMenu leaves that for the
 * new-task menu. Every step waits through waitFor, which runs the main looper in 10 ms slices
 * until a condition holds, and follow, which takes the next started intent and builds that
 * activity from it.
 */
package com.cyvolio.remotedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvolio.remotedownload.service.DownloadEngine;
import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.stubs.ShadowDownloadEngine;
import com.cyvolio.remotedownload.stubs.ShadowRemoteControl;
import com.cyvolio.remotedownload.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the screens as the app joins them, on the engine stand-ins, with a fresh app each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {

	/**
	 * The Robolectric application, assigned again by each freshApp call.
	 */
	protected Application app;

	@Before
	public void freshApp() {
		// Nulls the engine and remote-control singletons through reflection, so the next access
		// builds fresh instances carrying nothing from an earlier test.
		ReflectionHelpers.setStaticField(DownloadEngine.class, "downloadEngine", null);
		ReflectionHelpers.setStaticField(RemoteControl.class, "remoteControl", null);
		Constant.isLogin = false;
		// These static fetch flags are cleared along with the singletons, so a new instance starts
		// with none of them set.
		RemoteControl.isGettingDevices = false;
		RemoteControl.isGettingTasks = false;
		RemoteControl.isNormalGettingTasks = false;
		LoadingActivity.useAccount = 0;
		ShadowDownloadEngine.reset();
		ShadowRemoteControl.reset();
		// freshApp is also called inside a test to mimic a new process; shared preferences are
		// left alone, so saved data carries over.
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopTimer() {
		RemoteControl control = ReflectionHelpers.getStaticField(RemoteControl.class, "remoteControl");
		if (control != null) {
			// Stops the update timer of a remote control created during the test, so its refreshes
			// end with the test.
			control.stopUpdateTaskTimer();
		}
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the activity through create, start, resume and visible, so the returned
		// screen is ready for clicks.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app, type));
	}

	/** Runs the main looper, with the clock moving, until the condition holds (10 s at most). */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, 10000, condition);
	}

	protected void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, while each pass also advances the looper clock by 10
		// ms, so delayed posts and timers fire during the wait.
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) {
				return;
			}
			// The short real sleep lets background threads post their results before the next
			// check.
			Thread.sleep(5);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the next started activity, checks its screen and opens it. */
	protected <T extends Activity> T follow(Class<T> type) throws Exception {
		return following(type).get();
	}

	protected <T extends Activity> ActivityController<T> following(Class<T> type) throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started screen is followed
		// at most once and a later null check sees only newer starts.
		waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		// Building from the recorded intent carries its extras into the new screen.
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	protected void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected Dialog waitForDialog() throws Exception {
		// Requires the latest dialog to be showing, so one already dismissed is not returned
		// again.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Signs in through the login screen (members per the stand-in) and opens the device list. */
	protected RemoteActivity signIn(String user) throws Exception {
		return signingIn(user).get();
	}

	protected ActivityController<RemoteActivity> signingIn(String user) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.editTextLoginUsername, user);
		type(login, R.id.editTextLoginPassword, "secret");
		click(login, R.id.buttonLogin);
		ActivityController<RemoteActivity> opened = following(RemoteActivity.class);
		RemoteActivity devices = opened.get();
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		// Signing in ends with either at least one downloader beside the add cell, or the tip
		// shown when none is bound.
		waitFor("device list", () -> grid.getCount() > 1 || devices.findViewById(R.id.llLoginTip).isShown());
		return opened;
	}

	/** Binds a downloader by key from the device list's add cell; returns the list shown after. */
	protected RemoteActivity bindByKey(RemoteActivity devices, String key) throws Exception {
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		// The count includes the add cell, which is always last: with no downloader the count is 1
		// and position 0 is tapped.
		int count = grid.getCount();
		grid.performItemClick(null, count - 1, count - 1);
		waitForDialog().findViewById(R.id.key).performClick();
		AddDeviceKeyActivity add = follow(AddDeviceKeyActivity.class);
		type(add, R.id.urlval, key);
		click(add, R.id.addLocal_btn2);
		RemoteActivity list = follow(RemoteActivity.class);
		// Waiting for count + 1 cells means one more downloader than before; starting from an
		// empty list, 2 cells are awaited.
		waitForDevices(list, count);
		return list;
	}

	/** Signs in, binds a downloader and opens its task screen. */
	protected ActivityController<RemoteTaskActivity> openDownloader(String user) throws Exception {
		RemoteActivity devices = bindByKey(signIn(user), "key001");
		((GridView) devices.findViewById(R.id.main_gridView)).performItemClick(null, 0, 0);
		return following(RemoteTaskActivity.class);
	}

	/** Leaves the task screen for its new-task menu, as a tap on its add button does. */
	protected AddNewTaskActivity openNewTaskMenu(ActivityController<RemoteTaskActivity> tasks) throws Exception {
		// Pausing first mirrors leaving the screen, so callers resume this controller to show the
		// task screen again.
		tasks.pause();
		click(tasks.get(), R.id.add_task_button);
		return follow(AddNewTaskActivity.class);
	}

	protected void waitForDevices(RemoteActivity devices, int count) throws Exception {
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		// The grid holds one add cell after the downloaders, hence count + 1.
		waitFor(count + " downloaders", () -> grid.getCount() == count + 1);
	}

	/** The name under the grid cell at this position. */
	protected static String deviceName(RemoteActivity devices, int position) {
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		return text(grid.getAdapter().getView(position, null, grid), R.id.device_name);
	}
}
