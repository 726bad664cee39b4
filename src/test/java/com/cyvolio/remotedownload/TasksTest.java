/*
 * Covers a downloader's task screen: adding tasks by URL, the tabs, the per-task menu for pause,
 * resume, delete, details and member channels, the failure toasts of adding, and the folder a new
 * task goes to. Tests reach the screen through openDownloader and add tasks with addByUrl, which
 * leaves the task screen and resumes it afterwards. Rows are read as the list adapter renders
 * them, and changes made through ShadowRemoteControl show up after the timed refresh.
 */
package com.cyvolio.remotedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.stubs.ShadowDownloadEngine;
import com.cyvolio.remotedownload.stubs.ShadowRemoteControl;
import com.cyvolio.remotedownload.vo.RemoteTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class TasksTest extends ScreenTestBase {

	private static final String MOVIE = "http://example.com/files/movie.mp4";
	private static final String SONG = "ftp://example.com/music/song.mp3";

	/** From the task screen's new-task menu, adds each URL; the task screen is shown again after. */
	private void addByUrl(ActivityController<RemoteTaskActivity> tasks, String... urls) throws Exception {
		// Opens the add screen once and sends every URL from it.
		AddDownloadTaskActivity add = openAddScreen(tasks);
		for (String url : urls) {
			type(add, R.id.urlval, url);
			click(add, R.id.addLocal_btn2);
			// The field is emptied once a task is accepted, so its emptiness marks each add as
			// done; a refused add keeps the URL and would run the wait out.
			waitFor("task added", () -> text(add.getWindow().getDecorView(), R.id.urlval).isEmpty());
		}
		// Resuming the task screen paused by openNewTaskMenu makes it reload its list.
		tasks.resume();
	}

	private AddDownloadTaskActivity openAddScreen(ActivityController<RemoteTaskActivity> tasks) throws Exception {
		click(openNewTaskMenu(tasks), R.id.add_download_url_row);
		return follow(AddDownloadTaskActivity.class);
	}

	private static View row(RemoteTaskActivity tasks, int position) {
		ListView list = (ListView) tasks.findViewById(R.id.vPager);
		return list.getAdapter().getView(position, null, list);
	}

	private static int rows(RemoteTaskActivity tasks) {
		return ((ListView) tasks.findViewById(R.id.vPager)).getAdapter().getCount();
	}

	private Dialog menuOf(RemoteTaskActivity tasks, int position) throws Exception {
		ListView list = (ListView) tasks.findViewById(R.id.vPager);
		// A tap on a row opens that task's menu as a dialog.
		list.performItemClick(null, position, position);
		return waitForDialog();
	}

	@Test
	public void theTaskListShowsRunningAndFinishedTabsAndRefreshesByItself() throws Exception {
		ActivityController<RemoteTaskActivity> controller = openDownloader("alice");
		RemoteTaskActivity tasks = controller.get();
		// A newly bound downloader has no tasks, so the empty-list hint shows.
		waitFor("empty list", () -> tasks.findViewById(R.id.no_file_toast).isShown());

		addByUrl(controller, MOVIE, SONG);
		waitFor("two running tasks", () -> rows(tasks) == 2);
		// The newest task is listed first: song.mp3, added last, is row 0.
		assertEquals("song.mp3", text(row(tasks, 0), R.id.textViewDetailName));
		assertEquals("movie.mp4", text(row(tasks, 1), R.id.textViewDetailName));
		// A task just added has no known size yet and a speed of 0B/s.
		assertEquals("未知大小", text(row(tasks, 1), R.id.textViewDetailSize));
		assertEquals("0B/s", text(row(tasks, 1), R.id.remaintimeTextView));
		assertFalse(tasks.findViewById(R.id.no_file_toast).isShown());

		// The second tab holds no task yet and shows the empty hint.
		click(tasks, R.id.cursor2);
		assertEquals(0, rows(tasks));
		assertTrue(tasks.findViewById(R.id.no_file_toast).isShown());

		// the downloader finishes the movie; the timer's next refresh (every 15 s) shows it
		ShadowRemoteControl.finishTask("movie.mp4", 1572864);
		// A limit longer than waitFor's 10 s default lets the looper clock pass a full refresh
		// period.
		waitFor("finished task", 20000, () -> rows(tasks) == 1);
		assertEquals("movie.mp4", text(row(tasks, 0), R.id.textViewDetailName));
		// 1572864 bytes is 1.5 × 1048576, shown as 1.5MB; for the finished task the downloaded
		// size equals the size.
		assertEquals("1.5MB", text(row(tasks, 0), R.id.textViewDetailSize));
		assertEquals("已完成", text(row(tasks, 0), R.id.remaintimeTextView));

		// a finished task's menu offers details and delete only; details show name and sizes
		Dialog menu = menuOf(tasks, 0);
		// The operate entry is hidden for a finished task.
		assertEquals(View.GONE, menu.findViewById(R.id.operate).getVisibility());
		menu.findViewById(R.id.detail).performClick();
		PopupWindow details = shadowOf(app).getLatestPopupWindow();
		assertEquals("movie.mp4", text(details.getContentView(), R.id.file_name));
		assertEquals("1.5MB", text(details.getContentView(), R.id.file_size));
		assertEquals("1.5MB", text(details.getContentView(), R.id.down_size));

		// The third tab lists only song.mp3, the task still running.
		click(tasks, R.id.cursor3);
		assertEquals(1, rows(tasks));
		assertEquals("song.mp3", text(row(tasks, 0), R.id.textViewDetailName));
	}

	@Test
	public void theMenuPausesResumesAndDeletesAndKeepsChannelsGreyedForNonMembers() throws Exception {
		ActivityController<RemoteTaskActivity> controller = openDownloader("alice");
		RemoteTaskActivity tasks = controller.get();
		addByUrl(controller, MOVIE, SONG);
		waitFor("two tasks", () -> rows(tasks) == 2);

		Dialog menu = menuOf(tasks, 1);
		assertEquals("movie.mp4", text(menu.getWindow().getDecorView(), R.id.pop_txt1));
		assertEquals("暂停下载", text(menu.getWindow().getDecorView(), R.id.operateTxt));
		// For a non-member neither channel entry is clickable.
		assertFalse(menu.findViewById(R.id.gs).isClickable());
		assertFalse(menu.findViewById(R.id.lx).isClickable());
		// The running task's operate entry pauses it; the row then shows the paused text, and the
		// next menu offers resume.
		menu.findViewById(R.id.operate).performClick();
		waitForToast("暂停任务提交成功");
		waitFor("paused", () -> "暂停".equals(text(row(tasks, 1), R.id.remaintimeTextView)));

		menu = menuOf(tasks, 1);
		assertEquals("继续下载", text(menu.getWindow().getDecorView(), R.id.operateTxt));
		menu.findViewById(R.id.operate).performClick();
		waitForToast("继续下载提交成功");
		// Resuming brings back the speed text of a running task.
		waitFor("running", () -> "0B/s".equals(text(row(tasks, 1), R.id.remaintimeTextView)));

		// Delete asks first; the positive button confirms, and row 0, song.mp3, is removed.
		menuOf(tasks, 0).findViewById(R.id.delete).performClick();
		android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除任务吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("删除任务提交成功");
		waitFor("one task left", () -> rows(tasks) == 1);
		assertEquals("movie.mp4", text(row(tasks, 0), R.id.textViewDetailName));
	}

	@Test
	public void aMemberOpensTheHighSpeedAndOfflineChannels() throws Exception {
		ShadowDownloadEngine.makeMember("vip");
		ActivityController<RemoteTaskActivity> controller = openDownloader("vip");
		RemoteTaskActivity tasks = controller.get();
		addByUrl(controller, MOVIE);
		waitFor("one task", () -> rows(tasks) == 1);

		menuOf(tasks, 0).findViewById(R.id.gs).performClick();
		waitForToast("打开高速通道成功");
		Dialog menu = menuOf(tasks, 0);
		// Once opened, the high-speed entry is no longer clickable, so the menu cannot open it
		// twice.
		assertFalse(menu.findViewById(R.id.gs).isClickable());
		menu.findViewById(R.id.lx).performClick();
		waitForToast("离线加速成功");
		// The accelerate speed view appears on the row once the channels are open.
		waitFor("accelerated", () -> row(tasks, 0).findViewById(R.id.accelerateSpeed).getVisibility() == View.VISIBLE);
	}

	@Test
	public void addingByUrlRefusesBadUrlsAndShowsEachFailureCodesText() throws Exception {
		ActivityController<RemoteTaskActivity> controller = openDownloader("alice");
		AddDownloadTaskActivity add = openAddScreen(controller);
		// The empty field and a string that is no URL get different toasts before anything is
		// sent.
		click(add, R.id.addLocal_btn2);
		waitForToast("请输入下载URL");
		type(add, R.id.urlval, "movie dot mp4");
		click(add, R.id.addLocal_btn2);
		waitForToast("URL不合法，请重新输入");
		type(add, R.id.urlval, MOVIE);
		click(add, R.id.addLocal_btn2);
		waitForToast("创建任务提交成功");
		type(add, R.id.urlval, MOVIE);
		click(add, R.id.addLocal_btn2);
		waitForToast("创建任务提交失败，任务已存在");
		// Unlike a success, a failed add leaves the URL in the field.
		assertEquals(MOVIE, text(add.getWindow().getDecorView(), R.id.urlval));

		// the other codes the downloader can answer, as its callback delivers them
		RemoteControl control = RemoteControl.getInstance(app);
		int[] codes = { 102409, 101, 201, 204, 7 };
		String[] texts = { "创建任务提交失败,离线空间已存在此文件", "受控端已下线，创建任务提交失败",
				"创建任务提交失败，url不正确", "创建任务提交失败，磁盘空间不足", "创建任务提交失败" };
		for (int i = 0; i < codes.length; i++) {
			ReflectionHelpers.callInstanceMethod(control, "addTaskCallBack", ClassParameter.from(int.class, codes[i]));
			waitForToast(texts[i]);
		}
	}

	@Test
	public void aNewTaskGoesToTheFolderOfTheDownloaderOpenedLast() throws Exception {
		// Two downloaders: key001 at position 0 and key002 at position 1.
		RemoteActivity devices = bindByKey(bindByKey(signIn("alice"), "key001"), "key002");
		((GridView) devices.findViewById(R.id.main_gridView)).performItemClick(null, 0, 0);
		ActivityController<RemoteTaskActivity> first = following(RemoteTaskActivity.class);
		click(first.get(), R.id.back_imageButton1);
		// Pausing the first task screen mirrors leaving it through the back button.
		first.pause();
		RemoteActivity list = follow(RemoteActivity.class);
		waitForDevices(list, 2);
		((GridView) list.findViewById(R.id.main_gridView)).performItemClick(null, 1, 1);
		ActivityController<RemoteTaskActivity> second = following(RemoteTaskActivity.class);
		addByUrl(second, MOVIE);
		waitFor("one task", () -> rows(second.get()) == 1);
		// The task path is built from the key of the downloader opened last, not the first one.
		assertEquals("/TDDOWNLOAD/key002/", second.get().totalTasks.get(0).filePath);
	}

	@Test
	public void anAddScreenOpenedBeforeSignInSendsItsTaskOnceSignedIn() throws Exception {
		// The add screen is built and paused before anyone signs in, then resumed afterwards.
		ActivityController<AddDownloadTaskActivity> opened = Robolectric.buildActivity(AddDownloadTaskActivity.class).setup().pause();
		signIn("alice");
		AddDownloadTaskActivity add = opened.resume().get();
		type(add, R.id.urlval, MOVIE);
		click(add, R.id.addLocal_btn2);
		// No downloader is bound in this test, and the toast is the one callback code 101 gives in
		// the URL test above.
		waitForToast("受控端已下线，创建任务提交失败");
	}

	@Test
	public void theTabsWorkBeforeTheFirstListArrivesAndATaskWithoutChannelsIsCopied() throws Exception {
		// Both tabs must cope with having no task list at all.
		RemoteTaskActivity tasks = start(RemoteTaskActivity.class); // signed out: no list comes
		click(tasks, R.id.cursor2);
		assertTrue(tasks.findViewById(R.id.no_file_toast).isShown());
		click(tasks, R.id.cursor3);
		assertEquals(0, rows(tasks));
		// Cloning a task that has no offline channel keeps the channel null rather than failing.
		assertNull(new RemoteTask().clone().liXianChannel);
	}
}
