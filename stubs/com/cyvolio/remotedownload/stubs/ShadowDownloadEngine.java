/*
 * Stand-in for the native download engine and the account service behind it (sign-in, member
 * information, the offline space). The real engine is a native library with its servers, which
 * are not rebuilt here: this Robolectric shadow implements only the native methods the app calls.
 * Like native code it never answers inside the call: it hands the answer to the engine's own
 * bridge (sendMessage), and the engine's message thread calls back through sendMessageHandler.
 */
package com.cyvolio.remotedownload.stubs;

import android.content.Context;

import com.cyvolio.remotedownload.service.DownloadEngine;
import com.cyvolio.remotedownload.vo.MemberInfo;
import com.cyvolio.remotedownload.vo.TaskInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(DownloadEngine.class)
public class ShadowDownloadEngine {

	private static final int ANSWER = 1;
	private static final long MEMBER_SPACE = 10L * 1024 * 1024 * 1024;

	private static final Map<Integer, Runnable> pending = new ConcurrentHashMap<Integer, Runnable>();
	private static final AtomicInteger nextAnswer = new AtomicInteger();
	private static final Map<String, Integer> refused = new ConcurrentHashMap<String, Integer>();
	private static final Set<String> members = ConcurrentHashMap.newKeySet();
	private static final List<TaskInfo> lxTasks = new CopyOnWriteArrayList<TaskInfo>();
	private static volatile String account;

	@RealObject
	private DownloadEngine engine;
	private String downloadPath;

	/** Puts the service back to its empty state. */
	public static void reset() {
		pending.clear();
		refused.clear();
		members.clear();
		lxTasks.clear();
		account = null;
	}

	/** The signed-in account, or null. */
	static String account() {
		return account;
	}

	/** Makes the service refuse this account with the given code (2 or 3: wrong name or password). */
	public static void refuseAccount(String user, int code) {
		refused.put(user, code);
	}

	/** Membership is paid: only a caller's own request makes an account a member. */
	public static void makeMember(String user) {
		members.add(user);
	}

	/** Puts a task into the offline space. */
	public static void addLxTask(TaskInfo task) {
		lxTasks.add(task);
	}

	@Implementation
	protected static int initIDs() {
		return 0;
	}

	@Implementation
	protected int init(Context context, DownloadEngine engine, String systemPath, String cfgFilePath,
			int appid, int appversion) {
		return 0;
	}

	@Implementation
	protected int uninit() {
		return 0;
	}

	@Implementation
	protected int setDownloadPath(String path) {
		downloadPath = path;
		return 0;
	}

	@Implementation
	protected String getDownloadPath() {
		return downloadPath;
	}

	@Implementation
	protected int userLogin(final String userId, String token) {
		final Integer code = refused.get(userId);
		answer(new Runnable() {
			@Override
			public void run() {
				if (code == null) {
					account = userId;
					engine.loginCallBackNotify(0, 0);
				} else {
					engine.loginCallBackNotify(1, code);
				}
			}
		});
		return 0;
	}

	@Implementation
	protected int userLogout() {
		account = null;
		return 0;
	}

	@Implementation
	protected int getMemberInfo() {
		String user = account;
		MemberInfo info = engine.memberInfo;
		info._username = user;
		info._nickname = user;
		info.isVip = user != null && members.contains(user);
		long used = 0;
		for (TaskInfo task : lxTasks) {
			used += task.fileSize;
		}
		info.max_space = info.isVip ? MEMBER_SPACE : 0;
		info.available_space = info.isVip ? Math.max(0, MEMBER_SPACE - used) : 0;
		return 0;
	}

	@Implementation
	protected int getAllLxTasks() {
		answer(new Runnable() {
			@Override
			public void run() {
				engine.getAllLxTasksCallBackNotify(0, lxTasks.toArray(new TaskInfo[0]));
			}
		});
		return 0;
	}

	@Implementation
	protected static int sendMessageHandler(int callBack, int userData) {
		Runnable answer = pending.remove(userData);
		if (answer != null) {
			answer.run();
		}
		return 0;
	}

	private void answer(Runnable answer) {
		int id = nextAnswer.incrementAndGet();
		pending.put(id, answer);
		engine.sendMessage(ANSWER, id);
	}
}
