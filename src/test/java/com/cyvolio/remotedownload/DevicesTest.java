/*
 * Drives the device list screen end to end: signing in, binding downloaders by key, renaming,
 * opening and deleting them, and signing out. Each test builds on the ScreenTestBase helpers,
 * which start screens under Robolectric, wait on the main looper and follow each started intent
 * into the next activity. The grid always ends with one extra add cell after the downloaders, so
 * the positions and counts below are offset by one.
 */
package com.cyvolio.remotedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.cyvolio.remotedownload.util.Constant;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DevicesTest extends ScreenTestBase {

	@Test
	public void bindByKeyRefusesEmptyAndWrongLengthKeysAndShowsTheNewDownloader() throws Exception {
		// Keeps the controller rather than the activity, because later steps must pause this same
		// instance and hand it a new intent.
		ActivityController<RemoteActivity> opened = signingIn("alice");
		RemoteActivity devices = opened.get();
		// With no downloader bound, the login tip panel is shown in place of device cells.
		assertTrue(devices.findViewById(R.id.llLoginTip).isShown());
		assertEquals("您还没有绑定下载器", text(devices.getWindow().getDecorView(), R.id.tvShowInfo));

		click(devices, R.id.btnLoginRightnow);
		waitForDialog().findViewById(R.id.key).performClick();
		AddDeviceKeyActivity add = follow(AddDeviceKeyActivity.class);
		// First an empty key, then a five-character key, then a six-character one: each gets its
		// own toast, and only the last one binds and closes the add screen.
		click(add, R.id.addLocal_btn2);
		waitForToast("请输入激活码");
		type(add, R.id.urlval, "ab12c");
		click(add, R.id.addLocal_btn2);
		waitForToast("激活码不合法，请重新输入");
		type(add, R.id.urlval, "ab12cd");
		click(add, R.id.addLocal_btn2);
		waitForToast("绑定设备成功!");
		assertTrue(add.isFinishing());
		// the list is singleTask: the one already open is brought back with the new intent
		Intent[] back = new Intent[1];
		// Takes the started intent by hand instead of using follow, since follow would build a
		// second list activity rather than reuse the open one.
		waitFor("the list's intent", () -> (back[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(RemoteActivity.class.getName(), back[0].getComponent().getClassName());
		// Pause, newIntent and resume mirror how Android delivers a new intent to an existing
		// singleTask activity.
		RemoteActivity list = opened.pause().newIntent(back[0]).resume().get();
		waitForDevices(list, 1);
		// The bound downloader's name is built from the key it was bound with.
		assertEquals("下载器-ab12cd", deviceName(list, 0));
		assertFalse(list.findViewById(R.id.llLoginTip).isShown());

		// the same key again is refused by the server
		GridView grid = (GridView) list.findViewById(R.id.main_gridView);
		// With one downloader bound, position 1 is the add cell.
		grid.performItemClick(null, 1, 1);
		waitForDialog().findViewById(R.id.key).performClick();
		AddDeviceKeyActivity again = follow(AddDeviceKeyActivity.class);
		type(again, R.id.urlval, "ab12cd");
		click(again, R.id.addLocal_btn2);
		waitForToast("绑定设备失败!");
		// A refused key keeps the add screen open and shows its error tip.
		assertEquals(View.VISIBLE, again.findViewById(R.id.errorTip).getVisibility());
		assertFalse(again.isFinishing());
	}

	@Test
	public void aLongPressRenamesTheDownloader() throws Exception {
		// signIn returns a list with no downloaders, so key001 becomes position 0.
		RemoteActivity devices = bindByKey(signIn("alice"), "key001");
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		// Calls the long-click listener directly, because the grid has no method that performs a
		// long item click.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		RenameDeviceActivity rename = follow(RenameDeviceActivity.class);
		click(rename, R.id.addLocal_btn2);
		waitForToast("请输入名字");
		// The wait below expects the name without its leading and trailing spaces, so the rename
		// trims them.
		type(rename, R.id.urlval, " 书房电脑 ");
		click(rename, R.id.addLocal_btn2);
		waitForToast("重命名设备成功!");
		RemoteActivity list = follow(RemoteActivity.class);
		// A count of 2 means one downloader plus the add cell.
		waitFor("new name", () -> ((GridView) list.findViewById(R.id.main_gridView)).getCount() == 2
				&& "书房电脑".equals(deviceName(list, 0)));
	}

	@Test
	public void tappingADownloaderLogsInAndOpensItsTasks() throws Exception {
		RemoteActivity devices = bindByKey(signIn("alice"), "key001");
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		grid.performItemClick(null, 0, 0);
		RemoteTaskActivity tasks = follow(RemoteTaskActivity.class);
		assertEquals("下载器-key001", text(tasks.getWindow().getDecorView(), R.id.textViewDetailNeighborName));
		// The -1 default makes a missing deviceId extra fail the check.
		assertEquals(1, tasks.getIntent().getIntExtra("deviceId", -1));
	}

	@Test
	public void theDeleteMarkDeletesThatDownloaderOnly() throws Exception {
		RemoteActivity devices = bindByKey(bindByKey(signIn("alice"), "key001"), "key002");
		assertEquals("下载器-key002", deviceName(devices, 1));
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		// getView builds a fresh cell for position 1, so the delete mark clicked here belongs to
		// key002.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.delete_site).performClick();
		waitForToast("删除设备成功!");
		waitForDevices(devices, 1);
		assertEquals("下载器-key001", deviceName(devices, 0));
	}

	@Test
	public void signingOutReturnsToTheLoginScreenWithoutSigningInAgain() throws Exception {
		RemoteActivity devices = signIn("alice");
		click(devices, R.id.logoutBtn);
		assertFalse(Constant.isLogin);
		assertTrue(devices.isFinishing());
		LoginActivity login = follow(LoginActivity.class);
		assertEquals("alice", text(login.getWindow().getDecorView(), R.id.editTextLoginUsername));
		assertEquals("", text(login.getWindow().getDecorView(), R.id.editTextLoginPassword));
		// Only the password is dropped from the saved preferences; the account name stays and is
		// shown on the login screen.
		assertFalse(app.getSharedPreferences(LoginActivity.PREFERENCES, Context.MODE_PRIVATE)
				.contains(LoginActivity.PASSWORD));
		// Letting time pass and draining the looper gives any delayed start a chance to run, so
		// the null check shows that no automatic sign-in followed.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
