/*
 * Exercises the offline space screen, reached from a downloader's new-task menu. Tasks are queued
 * on the shadow engine with offlineTask before the screen opens, openOfflineSpace waits until both
 * rows are listed, and row renders a fresh view for one position so its texts can be read. Only
 * accounts made members through makeMember can open the screen.
 */
package com.cyvolio.remotedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvolio.remotedownload.stubs.ShadowDownloadEngine;
import com.cyvolio.remotedownload.vo.TaskInfo;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends ScreenTestBase {

	/**
	 * Progress is in hundredths of a percent: 10000 is finished and 5000 is half way.
	 */
	private static TaskInfo offlineTask(String name, long size, int progress, String url) {
		TaskInfo task = new TaskInfo();
		task.fileName = name;
		task.fileSize = size;
		// Multiplies before dividing: 10485760 × 5000 = 52428800000, which needs the long type,
		// then / 10000 gives 5242880 bytes.
		task.downloadedSize = size * progress / 10000;
		task.progress = progress;
		task.liveTime = 7;
		task.url = url;
		return task;
	}

	private static View row(MyFileLiXianActivity space, int position) {
		ListView list = (ListView) space.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	private MyFileLiXianActivity openOfflineSpace(ActivityController<RemoteTaskActivity> tasks) throws Exception {
		click(openNewTaskMenu(tasks), R.id.lx_space_row);
		MyFileLiXianActivity space = follow(MyFileLiXianActivity.class);
		ListView list = (ListView) space.findViewById(R.id.list);
		// Waits for exactly two rows, so every caller must queue two tasks first.
		waitFor("offline tasks", () -> list.getAdapter().getCount() == 2);
		return space;
	}

	@Test
	public void aMemberSeesFinishedAndRunningOfflineTasksAndTheirDetails() throws Exception {
		ShadowDownloadEngine.makeMember("vip");
		ShadowDownloadEngine.addLxTask(offlineTask("movie.mkv", 734003200, 10000, "http://example.com/movie.mkv"));
		ShadowDownloadEngine.addLxTask(offlineTask("setup.apk", 10485760, 5000, "http://example.com/setup.apk"));
		MyFileLiXianActivity space = openOfflineSpace(openDownloader("vip"));

		assertEquals("movie.mkv", text(row(space, 0), R.id.textViewDetailName));
		// 734003200 bytes is 700 × 1048576, shown as 700MB.
		assertEquals("700MB", text(row(space, 0), R.id.textViewDetailSize));
		// A finished task shows its remaining live time, 7 days here, where an unfinished one
		// shows its percent.
		assertEquals("剩余7天", text(row(space, 0), R.id.remaintimeTextView));
		assertEquals("50%", text(row(space, 1), R.id.remaintimeTextView));

		((ListView) space.findViewById(R.id.list)).performItemClick(null, 1, 1);
		Dialog menu = waitForDialog();
		// menu_pop1, the entry that creates the task on the downloader, is hidden for an
		// unfinished task.
		assertEquals(View.GONE, menu.findViewById(R.id.menu_pop1).getVisibility());
		menu.findViewById(R.id.menu_pop5).performClick();
		PopupWindow details = shadowOf(app).getLatestPopupWindow();
		assertEquals("setup.apk", text(details.getContentView(), R.id.file_name));
		assertEquals("10MB", text(details.getContentView(), R.id.file_size));
		// 5242880 downloaded bytes show as 5MB, half of the 10MB file.
		assertEquals("5MB", text(details.getContentView(), R.id.down_size));
	}

	@Test
	public void addingAFinishedOfflineTaskCreatesItOnTheDownloader() throws Exception {
		ShadowDownloadEngine.makeMember("vip");
		ShadowDownloadEngine.addLxTask(offlineTask("movie.mkv", 734003200, 10000, "http://example.com/movie.mkv"));
		ShadowDownloadEngine.addLxTask(offlineTask("setup.apk", 10485760, 5000, "http://example.com/setup.apk"));
		ActivityController<RemoteTaskActivity> tasks = openDownloader("vip");
		MyFileLiXianActivity space = openOfflineSpace(tasks);

		((ListView) space.findViewById(R.id.list)).performItemClick(null, 0, 0);
		// On the finished task menu_pop1 is offered, and tapping it creates the task on the
		// downloader.
		waitForDialog().findViewById(R.id.menu_pop1).performClick();
		waitForToast("创建任务提交成功");

		// The task screen was paused by openNewTaskMenu; resuming it reloads its list.
		tasks.resume();
		ListView list = (ListView) tasks.get().findViewById(R.id.vPager);
		waitFor("the task on the downloader", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("movie.mkv", text(list.getAdapter().getView(0, null, list), R.id.textViewDetailName));
	}

	@Test
	public void theOfflineSpaceIsForMembersOnly() throws Exception {
		click(openNewTaskMenu(openDownloader("alice")), R.id.lx_space_row);
		// Only part of the toast is matched; the null launch check shows the offline space screen
		// never opened.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("不能使用离线空间"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
