/*
 * Stand-in for the native remote-control library, its server and the downloaders (PCs, boxes) it
 * commands. These are not rebuilt here: this Robolectric shadow keeps each account's bound
 * downloaders and their tasks in memory and implements only the native methods the app calls.
 * Like native code it never answers inside the call: it hands each answer to RemoteControl's own
 * bridge (sendMessage), and RemoteControl's message thread calls back through sendMessageHandler,
 * which delivers it to the private Java callbacks by name, as native code does.
 */
package com.cyvolio.remotedownload.stubs;

import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.vo.LiXianChannel;
import com.cyvolio.remotedownload.vo.RemoteDevice;
import com.cyvolio.remotedownload.vo.RemoteDeviceType;
import com.cyvolio.remotedownload.vo.RemoteTask;
import com.cyvolio.remotedownload.vo.VipChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(RemoteControl.class)
public class ShadowRemoteControl {

	private static final int ANSWER = 1;
	private static final int FAILED = 1;
	private static final int OFFLINE = 101;
	private static final int TASK_EXISTS = 202;
	private static final int VIP_CHANNEL_OPENED = 107573;

	private static final Map<Integer, Runnable> pending = new ConcurrentHashMap<Integer, Runnable>();
	private static final AtomicInteger nextAnswer = new AtomicInteger();
	private static final Map<String, Map<Integer, Downloader>> accounts = new ConcurrentHashMap<String, Map<Integer, Downloader>>();
	private static final AtomicInteger nextDeviceId = new AtomicInteger();
	private static final AtomicInteger nextTaskId = new AtomicInteger();
	private static final Map<Long, String> urls = new ConcurrentHashMap<Long, String>();
	private static volatile int loggedIn = -1;

	@RealObject
	private RemoteControl control;

	/** A bound downloader: its device record, the key it was bound with, its folders and tasks. */
	private static class Downloader {
		final RemoteDevice device = new RemoteDevice();
		String key;
		List<String> paths;
		final List<RemoteTask> tasks = new CopyOnWriteArrayList<RemoteTask>();
	}

	/** Puts the server back to its empty state: no downloaders, no session. */
	public static void reset() {
		pending.clear();
		accounts.clear();
		urls.clear();
		nextDeviceId.set(0);
		nextTaskId.set(0);
		loggedIn = -1;
	}

	/** The downloader reports the named task finished: state 3, progress 10000, its size known. */
	public static void finishTask(String fileName, long fileSize) {
		for (Downloader downloader : everyDownloader()) {
			for (RemoteTask task : downloader.tasks) {
				if (task.fileName.equals(fileName)) {
					task.taskState = RemoteTask.SUCCESS;
					task.progress = 10000;
					task.speed = 0;
					task.fileSize = fileSize;
				}
			}
		}
	}

	/** The downloaders bound to any account. */
	private static List<Downloader> everyDownloader() {
		List<Downloader> all = new ArrayList<Downloader>();
		for (Map<Integer, Downloader> downloaders : accounts.values()) {
			all.addAll(downloaders.values());
		}
		return all;
	}

	/** The downloaders bound to the account that ShadowDownloadEngine signed in (none without one). */
	private static Map<Integer, Downloader> downloaders() {
		String account = ShadowDownloadEngine.account();
		if (account == null) {
			return new ConcurrentSkipListMap<Integer, Downloader>();
		}
		return accounts.computeIfAbsent(account, a -> new ConcurrentSkipListMap<Integer, Downloader>());
	}

	@Implementation
	protected int init(RemoteControl obj) {
		return 0;
	}

	@Implementation
	protected int bindDevice(String bindStr) {
		for (Downloader downloader : everyDownloader()) {
			if (bindStr.equals(downloader.key)) {
				return FAILED;
			}
		}
		Downloader downloader = new Downloader();
		downloader.key = bindStr;
		downloader.paths = Arrays.asList("/TDDOWNLOAD/" + bindStr + "/");
		downloader.device.deviceId = nextDeviceId.incrementAndGet();
		downloader.device.deviceName = "下载器-" + bindStr;
		downloader.device.deviceType = RemoteDeviceType.DT_PC.getValue();
		downloader.device.isOnline = true;
		downloaders().put(downloader.device.deviceId, downloader);
		answer("bindDeviceCallBack", int.class, 0);
		return 0;
	}

	@Implementation
	protected int queryDevices() {
		final RemoteControl control = this.control;
		final Map<Integer, Downloader> downloaders = downloaders();
		answer(new Runnable() {
			@Override
			public void run() {
				for (Downloader downloader : downloaders.values()) {
					call(control, "addDeviceItem", RemoteDevice.class, downloader.device, int.class, 0);
				}
				call(control, "getDeviceSuccess");
			}
		});
		return 0;
	}

	@Implementation
	protected int login(int deviceID) {
		Downloader downloader = downloaders().get(deviceID);
		if (downloader == null || !downloader.device.isOnline) {
			return OFFLINE;
		}
		loggedIn = deviceID;
		answer("loginCallBack", int.class, downloader.paths.size(), int.class, deviceID, int.class, 0);
		return 0;
	}

	@Implementation
	protected int getControlPaths(int pathNum) {
		Downloader downloader = downloaders().get(loggedIn);
		if (downloader == null) {
			return OFFLINE;
		}
		for (int i = 0; i < pathNum && i < downloader.paths.size(); i++) {
			answer("controlPathsCallBack", String.class, downloader.paths.get(i));
		}
		return 0;
	}

	@Implementation
	protected int logout() {
		loggedIn = -1;
		return 0;
	}

	@Implementation
	protected int renameDevice(int deviceID, String newName) {
		Downloader downloader = downloaders().get(deviceID);
		if (downloader == null) {
			return FAILED;
		}
		downloader.device.deviceName = newName;
		answer("renameDeviceCallBack", int.class, deviceID, int.class, 0);
		return 0;
	}

	@Implementation
	protected int deleteDevice(int deviceID) {
		if (downloaders().remove(deviceID) == null) {
			return FAILED;
		}
		if (loggedIn == deviceID) {
			loggedIn = -1;
		}
		answer("deleteDeviceCallBack", int.class, deviceID, int.class, 0);
		return 0;
	}

	@Implementation
	protected int createTask(int urlType, String filePath, String taskName, String taskUrl,
			boolean isDefaultPath, boolean hasTaskName) {
		Downloader downloader = downloaders().get(loggedIn);
		if (downloader == null) {
			answer("addTaskCallBack", int.class, OFFLINE);
			return 0;
		}
		for (RemoteTask task : downloader.tasks) {
			if (taskUrl.equals(urls.get(task.taskId))) {
				answer("addTaskCallBack", int.class, TASK_EXISTS);
				return 0;
			}
		}
		RemoteTask task = new RemoteTask();
		task.taskId = nextTaskId.incrementAndGet();
		task.taskState = RemoteTask.RUNNING;
		task.taskType = 1;
		task.fileName = hasTaskName ? taskName : fileNameOf(taskUrl);
		task.filePath = filePath;
		task.startTime = (int) (System.currentTimeMillis() / 1000);
		task.vipChannel = new VipChannel();
		task.vipChannel.isAvailable = true;
		task.liXianChannel = new LiXianChannel();
		urls.put(task.taskId, taskUrl);
		downloader.tasks.add(task);
		answer("addTaskCallBack", int.class, 0);
		return 0;
	}

	private static String fileNameOf(String url) {
		String path = url.replaceAll("[?#].*$", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.length() > 0 ? name : url;
	}

	@Implementation
	protected int queryTasks() {
		final Downloader downloader = downloaders().get(loggedIn);
		if (downloader == null) {
			return OFFLINE;
		}
		final RemoteControl control = this.control;
		answer(new Runnable() {
			@Override
			public void run() {
				for (RemoteTask task : downloader.tasks) {
					call(control, "addRemoteTaskItem", RemoteTask.class, task);
				}
				call(control, "addRemoteTaskSuccess");
			}
		});
		return 0;
	}

	@Implementation
	protected int pauseTask(long taskId) {
		return setState(taskId, RemoteTask.PAUSED, 1);
	}

	@Implementation
	protected int resumeTask(long taskId) {
		return setState(taskId, RemoteTask.RUNNING, 2);
	}

	@Implementation
	protected int destroyTask(long taskId, boolean isDeleteFile) {
		RemoteTask task = find(taskId);
		if (task == null) {
			return FAILED;
		}
		downloaders().get(loggedIn).tasks.remove(task);
		answer("taskActionCallBack", long.class, taskId, int.class, 3, int.class, 0);
		return 0;
	}

	private int setState(long taskId, int state, int action) {
		RemoteTask task = find(taskId);
		if (task == null) {
			return FAILED;
		}
		task.taskState = state;
		answer("taskActionCallBack", long.class, taskId, int.class, action, int.class, 0);
		return 0;
	}

	@Implementation
	protected int openVipChannel(long taskId) {
		RemoteTask task = find(taskId);
		if (task == null) {
			return FAILED;
		}
		int result = task.vipChannel.isOpened ? VIP_CHANNEL_OPENED : 0;
		task.vipChannel.isOpened = true;
		answer("openVipChannelCallBack", long.class, taskId, int.class, result);
		return 0;
	}

	@Implementation
	protected int openLxChannel(long taskId) {
		RemoteTask task = find(taskId);
		if (task == null) {
			return FAILED;
		}
		task.liXianChannel.state = 3;
		answer("openLxChannelCallBack", long.class, taskId, int.class, 0);
		return 0;
	}

	private static RemoteTask find(long taskId) {
		Downloader downloader = downloaders().get(loggedIn);
		if (downloader != null) {
			for (RemoteTask task : downloader.tasks) {
				if (task.taskId == taskId) {
					return task;
				}
			}
		}
		return null;
	}

	@Implementation
	protected static int sendMessageHandler(int callbackType, int userData) {
		Runnable answer = pending.remove(userData);
		if (answer != null) {
			answer.run();
		}
		return 0;
	}

	/** Queues a call of the named callback with (type, value) pairs and hands it to the bridge. */
	private void answer(final String callback, final Object... typesAndValues) {
		final RemoteControl control = this.control;
		answer(new Runnable() {
			@Override
			public void run() {
				call(control, callback, typesAndValues);
			}
		});
	}

	private void answer(Runnable answer) {
		int id = nextAnswer.incrementAndGet();
		pending.put(id, answer);
		control.sendMessage(ANSWER, id);
	}

	private static void call(RemoteControl control, String method, Object... typesAndValues) {
		ClassParameter<?>[] params = new ClassParameter<?>[typesAndValues.length / 2];
		for (int i = 0; i < params.length; i++) {
			params[i] = ClassParameter.from((Class<?>) typesAndValues[2 * i], typesAndValues[2 * i + 1]);
		}
		ReflectionHelpers.callInstanceMethod(control, method, params);
	}
}
