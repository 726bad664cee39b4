/*
 * RemoteControl is a process-wide singleton that connects app screens to a native remote-download
 * library. Public request methods post messages to a private looper thread, whose handler calls
 * the native methods one at a time. init hands this instance to native code, and the private
 * callback methods take results in, fill the shared device, task and path lists, and forward
 * outcomes to the handler set by setActivityHandler. List fetches are guarded by the static
 * isGettingDevices and isGettingTasks flags, and task operations issued during a task fetch wait
 * on a helper thread until the flag clears. An optional Timer posts a task-list refresh every 15
 * seconds while the network is available.
 */
package com.cyvolio.remotedownload.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cyvolio.remotedownload.AddDownloadTaskActivity;
import com.cyvolio.remotedownload.RemoteTaskActivity;
import com.cyvolio.remotedownload.util.Util;
import com.cyvolio.remotedownload.vo.RemoteDevice;
import com.cyvolio.remotedownload.vo.RemoteTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteControl {
	
	/**
	 * Kept from the first getInstance call and used only for toasts and the network check.
	 */
	private Context context;

	/**
	 * Volatile so the unlocked null check in getInstance sees a fully published instance.
	 */
	private volatile static RemoteControl remoteControl;

	/**
	 * Filled by addDeviceItem during a query and passed by reference in msg.obj, so the receiver
	 * holds the same object that the next query clears and refills.
	 */
	private List<RemoteDevice> devices;
	/**
	 * Filled with paths after a successful login. The capacity of 10 matches the cap loginCallBack
	 * puts on the requested path count.
	 */
	private List<String> remotePathlist;
	/**
	 * Cleared at the start of every fetch and handed to the activity handler by reference, like
	 * devices.
	 */
	private List<RemoteTask> remoteTasks;//远程任务列表
	private RemoteTask tempTask;

	/**
	 * Receives every result message. While it is null, results are dropped, but toasts are still
	 * shown.
	 */
	private Handler activityHandler;
	/**
	 * Handler bound to MessageThread's looper. It is volatile because MessageThread.start spins on
	 * it from the creating thread.
	 */
	private volatile Handler mMessageQueue;
	private int path_num = -1;
	private MessageThread mMessageThread;

	/**
	 * 是否正在获取远程设备列表
	 */
	public static boolean isGettingDevices = false;
	
	/**
	 * 是否正在获取远程任务列表
	 */
	public static volatile boolean isGettingTasks = false;
	//true 表示普通的任务列表刷新，false则表示是定期的更新任务刷新
	public static boolean isNormalGettingTasks = false;
	
	/**
	 * Non-null exactly while periodic refresh is scheduled.
	 */
	private Timer mTaskUpdateTimer = null;
	
	/**
	 * What codes posted to activityHandler. Device results also use the literal codes 101 to 105.
	 */
	public static final int MSG_GET_ALL_REMOTE_TASK_SUCCESS = 2000;
	public static final int MSG_GET_ALL_REMOTE_TASK_FAILED = 2001;
	public static final int MSG_UPADATE_REMOTE_TASKS = 2002;
	public static final int MSG_PAUSE_REMOTE_TASK = 2003;
	public static final int MSG_RESUME_REMOTE_TASK = 2004;
	public static final int MSG_DELETE_REMOTE_TASK = 2005;
	public static final int MSG_OPERATE_REMOTE_TASK_FAILED = 2006;
	public static final int MSG_DELETE_REMOTE_TASK_SUCCESS = 2007;
	public static final int MSG_LOGIN = 2008;
	public static final int MSG_PAUSE_TASK = 2009;
	public static final int MSG_RESUME_TASK = 2010;
	public static final int MSG_DESTROY_TASK=2011;
	public static final int MSG_GET_DEVICE_OVER = 2012;
	public static final int MSG_DELETE_DEVICE = 2013;
	public static final int MSG_GET_DEVICE_FAILED = 2014;

	/**
	 * What codes for the private message thread. JNI_BRIDGE relays sendMessage arguments to
	 * sendMessageHandler.
	 */
	private static final int JNI_BRIDGE = 1000;
	private static final int QUERY_DEVICE = 1001;
	private static final int LOGIN = 1002;
	private static final int DELETE_DEVICE = 1003;
	private static final int DESTROY_TASK = 1004;
	private static final int GET_ALL_TASK = 1005;
	private static final int PAUSE_TASK = 1006;
	private static final int RESUME_TASK = 1007;
	private static final int UPDATE_ALL_REMOTE_TASK = 1008;
	private static final int ADD_TASK = 1009;
	private static final int BIND_DEVICE = 1010;
	private static final int LOGIN_OUT = 1011;
	private static final int RENAME_DEVICE = 1012;
	private static final int OPEN_VIPCHANNEL = 1013;
	private static final int OPEN_LXCHANNEL = 1014;

	/**
	 * Every int-returning request below is treated as accepted only when it returns 0. A nonzero
	 * value is reported at once, because no callback is awaited for it.
	 */
	private native int init(RemoteControl obj);
	private native int querySpace(String devPath);
	private native int queryDevices();
	private native int getControlPaths(int path_num);
	private native int login(int deviceID);
	public native int renameDevice(int deviceID,String newName);
	public native int deleteDevice(int deviceID);
	private native int createTask(int urlType,String filePath,String taskName,String taskUrl,boolean isDefaultPath,boolean hasTaskName);
	private native int openVipChannel(long taskId);
	private native int openLxChannel(long taskId);
	private native int destroyTask(long taskId, boolean IsDeleteFile);
	public native int bindDevice(String bindStr);
	public native byte[] extractFileNameFromeMuleUrl(String muleurl);
	private native int getTask(long taskId);
	private native int pauseTask(long taskId);
	private native int resumeTask(long taskId);
	private native int queryTasks();
	private native int queryBtSubtasks();
	private native int getBtSubtask(long taskId);
	private native int logout();
	public native int getTaskRunningStatus(long taskId);
	
	public static native int sendMessageHandler(int callbackType, int userData);

	
	/**
	 * Returns the live shared list, not a copy.
	 */
	public List<RemoteDevice> getDevices() {
		return devices;
	}

	/**
	 * Starting the thread here blocks until its handler exists, so requests can be posted as soon
	 * as the constructor returns.
	 */
	private RemoteControl(Context context) {
		this.context = context;
		mMessageThread = new MessageThread();
		mMessageThread.start();
	}

	public Handler getActivityHandler() {
		return activityHandler;
	}

	public void setActivityHandler(Handler activityHandler) {
		this.activityHandler = activityHandler;
	}

	/**
	 * Double-checked locking. Only the first caller's context is kept, and startRemoteControl runs
	 * inside the lock, so native init happens once per process.
	 */
	public static RemoteControl getInstance(Context context) {
		if (remoteControl == null) {
			synchronized (RemoteControl.class) {
				if (remoteControl == null) {
					remoteControl = new RemoteControl(context);
					remoteControl.startRemoteControl();
				}
			}
		}
		return remoteControl;
	}



	/**
	 * 下载任务列表更新
	 */
	private void downloadTaskListUpdate() {
		if (isGettingTasks) {
			return;// 已有查询在进行，不重复查询
		}
		// Emptied before querying. addRemoteTaskItem refills it only while isGettingTasks is true.
		remoteTasks.clear();
		isGettingTasks = true;//标识正在定时刷新远程任务列表
		int ret = queryTasks();
		// A nonzero return means the query was not started, so the flag is released here.
		// isNormalGettingTasks is left unchanged, and a timer-driven success therefore posts
		// MSG_UPADATE_REMOTE_TASKS.
		if (ret != 0) {
			isGettingTasks = false;
		}
	}

	/**
	 * Acts only once the singleton field is assigned. Calling it again replaces all three lists
	 * with new empty ones and runs init again.
	 */
	public void startRemoteControl() {
		if (remoteControl != null) {
			devices = new ArrayList<RemoteDevice>();
			this.init(remoteControl);
			remoteTasks = new ArrayList<RemoteTask>();
			remotePathlist = new ArrayList<String>(10);
		}
	}

	/**
	 * Relays two ints to the message thread, where JNI_BRIDGE passes them to sendMessageHandler,
	 * so that native call runs on the looper thread rather than the caller's. The call is dropped
	 * while the queue is null.
	 */
	public void sendMessage(int callBack, int userData) {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(JNI_BRIDGE);
			Bundle bundle = new Bundle();
			bundle.putInt("callBack", callBack);
			bundle.putInt("userData", userData);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	/**
	 * 远程登录回调
	 * 
	 * @param path_num
	 * @param deviceId
	 *            设备id
	 * @param result
	 * 0表示成功
	 */
	private void loginCallBack(int path_num, int deviceId, int result) {
		// Stored even when login failed.
		this.path_num = path_num;
		if (result == 0) {
			remotePathlist.clear();
			// Requests at most 10 paths. For example, 14 becomes 10 and 3 stays 3.
			getControlPaths(path_num > 10 ? 10 : path_num);
		}
		if (activityHandler != null) {
			Message msg = activityHandler.obtainMessage();
			// Code 102 carries deviceId in arg1 and result in arg2. The LOGIN handler posts the
			// same shape when login fails immediately.
			msg.what = 102;
			msg.arg1 = deviceId;
			msg.arg2 = result;
			msg.sendToTarget();
		}
	}

	/**
	 * 删除远程设备回调
	 * @param deviceId
	 * @param result
	 */
	private void deleteDeviceCallBack(int deviceId, int result) {
		if (activityHandler != null) {
			Message msg = activityHandler.obtainMessage();
			// Code 103 has the same shape the DELETE_DEVICE handler uses for an immediate failure.
			msg.what = 103;
			msg.arg1 = deviceId;
			msg.arg2 =result;
			msg.sendToTarget();
		}
	}

	/**
	 * 重命名设备回调
	 * @param deviceId
	 * @param result
	 */
	private void renameDeviceCallBack(int deviceId, int result) {
		if (activityHandler != null) {
			Message msg = activityHandler.obtainMessage();
			// Code 105 places result in arg1 and deviceId in arg2, the reverse of 102 and 103.
			msg.what = 105;
			msg.arg1 = result;
			msg.arg2 = deviceId;
			msg.sendToTarget();
		}
	}

	/**
	 * 绑定远程设备回调
	 * @param result
	 */
	private void bindDeviceCallBack(int result) {
		if (activityHandler != null) {
			Message msg = activityHandler.obtainMessage();
			// Code 104 carries only the result. The BIND_DEVICE handler routes immediate failures
			// here too.
			msg.what = 104;
			msg.arg1 = result;
			msg.sendToTarget();
		}
	}
	
	
	private void addTaskCallBack(int result) {
		// The toast is shown whether or not a handler is set.
		if (result == 0) {
			Util.showToast(context, "创建任务提交成功", Toast.LENGTH_LONG);
			// ADD_TASK_SUCCESS means the submission succeeded, and ADD_TASK_FAILED with arg1
			// carrying the code means it failed. The ADD_TASK handler sends ADD_TASK_FAILED without
			// a code.
			if(activityHandler != null){
				Message msg= activityHandler.obtainMessage();
				msg.what=AddDownloadTaskActivity.ADD_TASK_SUCCESS;
				msg.sendToTarget();
			}
		} else {
			Util.showToast(context, "创建任务提交失败", Toast.LENGTH_LONG);
			if(activityHandler != null){
				Message msg= activityHandler.obtainMessage();
				msg.arg1=result;
				msg.what=AddDownloadTaskActivity.ADD_TASK_FAILED;
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * 操作任务回调
	 * @param result
	 * 0表示成功
	 */
	private void taskActionCallBack(long taskId,int whichAction,int ret){
		// whichAction 1, 2 and 3 mean pause, resume and delete, the codes the handler passes. Any
		// other value posts nothing. The taskId always travels in the bundle under "taskId".
		if(ret==0){
			switch(whichAction){
			case 1://停止
				Util.showToast(context, "暂停任务提交成功", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message msg = activityHandler.obtainMessage();
					msg.what = RemoteTaskActivity.PAUSE_REMOTE_TASK;
					Bundle b = new Bundle();
					b.putLong("taskId", taskId);
					msg.setData(b);
					msg.sendToTarget();
				}
				break;
			case 2://继续
				Util.showToast(context, "继续下载提交成功", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message msg = activityHandler.obtainMessage();
					msg.what = RemoteTaskActivity.RESUME_REMOTE_TASK;
					Bundle b = new Bundle();
					b.putLong("taskId", taskId);
					msg.setData(b);
					msg.sendToTarget();
				}
				break;
			case 3://删除
				Util.showToast(context, "删除任务提交成功", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message msg = activityHandler.obtainMessage();
					msg.what = RemoteTaskActivity.DELETE_REMOTE_TASK;
					Bundle b = new Bundle();
					b.putLong("taskId", taskId);
					msg.setData(b);
					msg.sendToTarget();
				}
				break;
			}
		}else{
			// Every failed action posts OPERATE_REMOTE_TASK_FAILED. Only the toast text differs.
			switch(whichAction){
			case 1://停止
				Util.showToast(context, "暂停任务提交失败", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message msg = activityHandler.obtainMessage();
					msg.what = RemoteTaskActivity.OPERATE_REMOTE_TASK_FAILED;
					Bundle b = new Bundle();
					b.putLong("taskId", taskId);
					msg.setData(b);
					msg.sendToTarget();
				}
				break;
			case 2://继续
				// A resume that returns 303 shows the success toast but still sends
				// OPERATE_REMOTE_TASK_FAILED.
				if(ret==303){
					Util.showToast(context, "继续下载提交成功", Toast.LENGTH_LONG);
				}else{
					Util.showToast(context, "继续下载提交失败", Toast.LENGTH_LONG);
				}
				if (activityHandler != null) {
					Message msg = activityHandler.obtainMessage();
					msg.what = RemoteTaskActivity.OPERATE_REMOTE_TASK_FAILED;
					Bundle b = new Bundle();
					b.putLong("taskId", taskId);
					msg.setData(b);
					msg.sendToTarget();
				}
				break;
			case 3://删除
				Util.showToast(context, "删除任务提交失败", Toast.LENGTH_LONG);
				if (activityHandler != null) {
					Message msg = activityHandler.obtainMessage();
					msg.what = RemoteTaskActivity.OPERATE_REMOTE_TASK_FAILED;
					Bundle b = new Bundle();
					b.putLong("taskId", taskId);
					msg.setData(b);
					msg.sendToTarget();
				}
				break;
			}
		}
	}
	
	/**
	 * 开启VIP通道回调
	 * @param taskId
	 * @param ret 结果码
	 */
	private void openVipChannelCallBack(long taskId,int ret){
		// The result code goes in arg1 and the taskId in the bundle. From the message thread this
		// is reached only with a nonzero code.
		if (activityHandler != null) {
			Message msg = activityHandler.obtainMessage();
			msg.what = RemoteTaskActivity.OPEN_VIP_CHANNEL;
			msg.arg1=ret;
			Bundle bundle =new Bundle();
			bundle.putLong("taskId", taskId);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	/**
	 * 开启离线通道回调
	 * @param taskId
	 * @param ret 结果码
	 */
	private void openLxChannelCallBack(long taskId,int ret){
		// Same shape as the VIP channel message, under OPEN_LX_CHANNEL.
		if (activityHandler != null) {
			Message msg = activityHandler.obtainMessage();
			msg.what = RemoteTaskActivity.OPEN_LX_CHANNEL;
			msg.arg1=ret;
			Bundle bundle =new Bundle();
			bundle.putLong("taskId", taskId);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	/**
	 * 添加远程任务到列表中
	 * @param remoteTask
	 */
	private void addRemoteTaskItem(RemoteTask remoteTask) {
		// Items arriving when no fetch is running are dropped. Each one is cloned before storage,
		// and insertion at index 0 reverses arrival order: A, B, C becomes C, B, A. A failed clone
		// just skips that item.
		if (isGettingTasks) {
			try {
				remoteTasks.add(0, remoteTask.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取远程任务列表成功
	 */
	private void addRemoteTaskSuccess() {
		// The flag is cleared first, which releases any helper threads polling before a task
		// operation.
		isGettingTasks = false;
		if (activityHandler != null) {
			Message msg = activityHandler.obtainMessage();
			// A fetch started by GET_ALL_TASK reports 2000 and resets the flag. A timer refresh
			// reports 2002.
			if(isNormalGettingTasks){
				isNormalGettingTasks = false;//规范使用
				msg.what = MSG_GET_ALL_REMOTE_TASK_SUCCESS;
			}else{
				msg.what = MSG_UPADATE_REMOTE_TASKS;
			}
			msg.obj = remoteTasks;
			msg.sendToTarget();
		}
	}

	/**
	 * 获取远程任务列表失败
	 * @param result 错误码
	 */
	private void getRemoteTasksFailed(int result) {
		// Both user and timer fetches post MSG_GET_ALL_REMOTE_TASK_FAILED, but only a user fetch
		// shows a toast. A result of -1 selects the timeout wording.
		isGettingTasks = false;
		if(isNormalGettingTasks){
			if(result==-1){
				Util.showToast(context, "获取远程任务列表失败,网络超时", Toast.LENGTH_LONG);
			}else{
				Util.showToast(context, "获取远程任务列表失败", Toast.LENGTH_LONG);
			}
			
		}
		//规范下 这个标识的赋值
		isNormalGettingTasks = false;
		if(activityHandler!=null){
			Message msg = activityHandler.obtainMessage();
			msg.what = MSG_GET_ALL_REMOTE_TASK_FAILED;
			msg.sendToTarget();
		}
	}

	/**
	 * 添加远程设备item到列表
	 * @param remoteDevice
	 * @param isSelected
	 */
	private void addDeviceItem(RemoteDevice remoteDevice, int isSelected) {
		// Same gating and cloning as task items, but devices are appended in arrival order.
		if(isGettingDevices){
			try {
				devices.add(remoteDevice.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取远程设备成功
	 */
	private void getDeviceSuccess() {
		// Code 101 hands over the live devices list.
		isGettingDevices = false;
		if(activityHandler!=null){
			Message msg = activityHandler.obtainMessage();
			msg.what = 101;
			msg.obj = devices;
			msg.sendToTarget();
		}
	}
	
	/**
	 * 获取远程设备失败
	 */
	private void getDeviceFailed(int result) {
		isGettingDevices = false;
		if(activityHandler!=null){
			Message msg = activityHandler.obtainMessage();
			msg.arg1 = result;
			msg.what = MSG_GET_DEVICE_FAILED;
			msg.sendToTarget();
		}
	}
	
	/**
	 * 控制面板路径回调
	 * @param remotePath
	 */
	private void controlPathsCallBack(String remotePath) {
		// Paths are cleared at each successful remote login; ADD_TASK uses the first one.
		remotePathlist.add(remotePath);
	}

	
	/**
	 * 公共方法
	 * 查询远程设备
	 */
	public void public_queryDevices() {
		// This and the other public_ methods only post a message and return at once. The work and
		// its result arrive later on other threads.
		if(mMessageQueue!=null){
			Message msg = mMessageQueue.obtainMessage(QUERY_DEVICE);
			msg.sendToTarget();
		}
	}
	
	/**
	 * 登录远程设备
	 * @param deviceID
	 */
	public void public_login(int deviceID) {
		if(mMessageQueue!=null){
			Message msg = mMessageQueue.obtainMessage(LOGIN);
			msg.arg1 = deviceID;
			msg.sendToTarget();
		}
	}
	
	/**
	 * 删除远程设备
	 * @param deviceID
	 */
	public void public_deleteDevices(int deviceID) {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(DELETE_DEVICE);
			msg.arg1 = deviceID;
			msg.sendToTarget();
		}
	}
	
	/**
	 * The bind string travels in msg.obj.
	 */
	public void public_bindDevices(String bindStr) {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(BIND_DEVICE);
			msg.obj=bindStr;
			msg.sendToTarget();
		}
	}
	
	
	/**
	 * 重命名远程设备
	 * @param deviceID
	 * @param newName
	 */
	public void public_renameDevices(int deviceID ,String newName) {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(RENAME_DEVICE);
			msg.arg1 = deviceID;
			msg.obj = newName;
			msg.sendToTarget();
		}
	}
	
	/**
	 * 删除控制面板任务
	 * @param taskId
	 * @param isDeleteFile
	 */
	public void public_destroyTask(long taskId, boolean isDeleteFile) {
		// The boolean is encoded in arg2 as 1 or 0, which the handler reads back.
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(DESTROY_TASK);
			Bundle bundle =new Bundle();
			bundle.putLong("taskId", taskId);
			msg.setData(bundle);
			msg.arg2 = isDeleteFile ? 1 : 0;
			msg.sendToTarget();
		}
	}

	/**
	 * 获取任务列表
	 */
	public void public_getAllRemoteTask() {
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(GET_ALL_TASK);
			msg.sendToTarget();
		}
	}
	
	/**
	 * 暂停任务
	 * @param taskId
	 */
	public void public_pauseTask(long taskId){
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(PAUSE_TASK);
			Bundle bundle =new Bundle();
			bundle.putLong("taskId", taskId);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	
	/**
	 * 继续任务
	 * @param taskId
	 */
	public void public_resumeTask(long taskId){
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(RESUME_TASK);
			Bundle bundle =new Bundle();
			bundle.putLong("taskId", taskId);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	
	
	/**
	 * @param taskId
	 */
	public void public_openVipChannel(long taskId){
		// The taskId travels in the bundle, which the handler reads for every message.
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(OPEN_VIPCHANNEL);
			Bundle bundle =new Bundle();
			bundle.putLong("taskId", taskId);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	
	/**
	 * @param taskId
	 */
	public void public_openLxChannel(long taskId){
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(OPEN_LXCHANNEL);
			Bundle bundle =new Bundle();
			bundle.putLong("taskId", taskId);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}
	
	/**
	 * 开启定时更新下载列表的定时器
	 */
	public void startUpdateTaskTimer() {
		// The first refresh is posted immediately, because the delay is 0, then every 15000 ms.
		// Calling this while the timer runs does nothing.
		if (mTaskUpdateTimer == null) {
			mTaskUpdateTimer = new Timer();
			mTaskUpdateTimer.schedule(new TaskUpdateTimerTask(), 0, 15000);
		}
	}
	
	/**
	 * 关闭定时更新 下载列表的定时器 
	 */
	public void stopUpdateTaskTimer() {
		if (mTaskUpdateTimer != null) {
			// A cancelled Timer cannot schedule again, so the field is nulled to let
			// startUpdateTaskTimer create a new one.
			mTaskUpdateTimer.cancel();
			mTaskUpdateTimer = null;
		}
	}
	
	/**
	 * 新建远程任务，提交一个下载的url地址
	 * @param taskUrl 资源地址
	 * @param taskName 任务名称
	 */
	public void public_addTask(String taskUrl,String taskName){
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(ADD_TASK);
			Bundle bundle =new Bundle();
			bundle.putString("url", taskUrl);
			bundle.putString("name", taskName);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	}

	/**
	 * 置空远程会话,即用户的注销操作
	 */
	public void public_loginout(){
		if (mMessageQueue != null) {
			Message msg = mMessageQueue.obtainMessage(LOGIN_OUT);
			msg.sendToTarget();
		}
	}

	/**
	 * Owns the looper on which every request runs in posting order. Only the deferred task
	 * operations run elsewhere.
	 */
	private class MessageThread extends Thread {
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so it binds to this thread's looper.
			mMessageQueue = new Handler() {
				public void handleMessage(Message msg) {
					// Read for every message but meaningful only for task requests. getLong
					// returns 0 when no taskId was put. Copying these values into finals matters
					// because the Message is recycled after handleMessage returns, while the
					// helper threads below use them later.
					final int isDelete = msg.arg2;
					final long taskId = msg.getData().getLong("taskId");
					switch (msg.what) {
					case JNI_BRIDGE:
						Bundle bundle = msg.getData();
						sendMessageHandler(bundle.getInt("callBack"), bundle.getInt("userData"));
						break;
					case QUERY_DEVICE:
						//查询远程设备
						if (isGettingDevices == false) {
							// A second QUERY_DEVICE during a running query is ignored. The flag is
							// set before the native call, so device callbacks are accepted.
							isGettingDevices = true;
							devices.clear();
							int ret = queryDevices();
							if (ret != 0) {
								isGettingDevices = false;
								// No callback follows an immediate failure, so
								// MSG_GET_DEVICE_FAILED is posted directly with the code in arg1.
								if(activityHandler!=null){
									Message message = activityHandler.obtainMessage();
									message.arg1=ret;
									message.what = MSG_GET_DEVICE_FAILED;
									message.sendToTarget();
								}
							}
						}
						break;
					case LOGIN: {
						// 登录远程设备
						int deviceId=msg.arg1;
						// Success is reported later by loginCallBack. Only an immediate failure is
						// posted here.
						int ret = login(deviceId);
						if(ret!=0 && activityHandler!=null){
							Message loginMsg=activityHandler.obtainMessage();
							loginMsg.what=102;
							loginMsg.arg1=deviceId;
							loginMsg.arg2=ret;
							loginMsg.sendToTarget();
						}
						break;
					}
					case DELETE_DEVICE:
						// 删除远程设备
						int result = deleteDevice(msg.arg1);
						if(result!=0){
							// An immediate failure gets a toast and the same 103 message
							// deleteDeviceCallBack would send.
							Util.showToast(context, "删除设备失败!", Toast.LENGTH_LONG);
							if(activityHandler!=null){
								Message deleteDeviceMsg =activityHandler.obtainMessage();
								deleteDeviceMsg.what=103;
								deleteDeviceMsg.arg1=msg.arg1;
								deleteDeviceMsg.arg2=result;
								deleteDeviceMsg.sendToTarget();
							}
						}
						break;
					case GET_ALL_TASK:
						// Skipped while any fetch runs, including a timer refresh. Setting
						// isNormalGettingTasks makes completion report 2000 and a failure show a
						// toast.
						if (!isGettingTasks) {
							remoteTasks.clear();
							//标识是普通的获取远程任务列表
							isNormalGettingTasks = true;
							isGettingTasks = true;
							int ret1 = queryTasks();
							if (ret1!= 0) {
								getRemoteTasksFailed(ret1);
							}
						}
						break;
					case PAUSE_TASK:
						// 远程暂停
						if(isGettingTasks){
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										while(true){
											if(isGettingTasks){
												Thread.sleep(500);
											}else{
												break;
											}
										}
										int ret = pauseTask(taskId);
										if(ret!=0){
											taskActionCallBack(taskId,1,ret);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
							
						}else{
							int ret1 = pauseTask(taskId);
							if(ret1!=0){
								taskActionCallBack(taskId,1,ret1);
							}
						}
						break;
					case RESUME_TASK:
						// 远程继续
						if(isGettingTasks){
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										while(true){
											if(isGettingTasks){
												Thread.sleep(500);
											}else{
												break;
											}
										}
										int ret = resumeTask(taskId);
										if(ret!=0){
											taskActionCallBack(taskId,2,ret);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}else{
							int ret1 = resumeTask(taskId);
							if(ret1!=0){
								taskActionCallBack(taskId,2,ret1);
							}
						}
						break;
					case DESTROY_TASK:
						// 删除任务
						if(isGettingTasks){
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										while(true){
											if(isGettingTasks){
												Thread.sleep(500);
											}else{
												break;
											}
										}
										int ret = destroyTask(taskId,isDelete!=0);
										if(ret!=0){
											taskActionCallBack(taskId,3,ret);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}else {
							int ret1 = destroyTask(taskId,msg.arg2!=0);
							if(ret1!=0){
								taskActionCallBack(taskId,3,ret1);
							}
						}
						break;
					case UPDATE_ALL_REMOTE_TASK:
						// 更新任务列表
						downloadTaskListUpdate();
						break;
					case ADD_TASK: {
						//获取待创建的文件路径
						String url =msg.getData().getString("url");
						String name =msg.getData().getString("name");
						String path="";
						// The first path received from getControlPaths is used. When there is
						// none, path stays "" and isDefaultPath is passed as false.
						if (remotePathlist != null && remotePathlist.size() > 0) {  
							path= remotePathlist.get(0);
						}
						Log.d("path=", path);
						// hasTaskName is true when a name was given. name must be non-null or equals
						// throws.
						boolean  hasTaskName=false;
						if (!name.equals("")) {
							hasTaskName=true;
						}
						int ret1 = createTask(0,path, name, url, !path.equals(""),hasTaskName);
						if(ret1!=0){
							Util.showToast(context, "创建任务提交失败", Toast.LENGTH_LONG);
							if(activityHandler!=null){
								Message message =activityHandler.obtainMessage();
								message.what=AddDownloadTaskActivity.ADD_TASK_FAILED;
								message.sendToTarget();
							}
						}
						break;
					}
					case BIND_DEVICE:
						// An immediate failure is reported as code 104 through bindDeviceCallBack.
						int ret2 = bindDevice((String)msg.obj);
						if(ret2!=0){
							bindDeviceCallBack(ret2);
						}
						break;
					case LOGIN_OUT:
						// The return value is not inspected, and nothing is posted to the activity
						// handler.
						logout();
						break;
					case RENAME_DEVICE:
						int deviceId =msg.arg1;
						String newDeviceName=(String)msg.obj;
						// An immediate failure gets a toast and a 105 message through
						// renameDeviceCallBack.
						int ret3 = renameDevice(deviceId,newDeviceName);
						if(ret3!=0){
							Util.showToast(context, "重命名设备失败", Toast.LENGTH_LONG);
							renameDeviceCallBack(deviceId,ret3);
						}
						break;
					case OPEN_VIPCHANNEL:
						// Deferred while a fetch runs, like pause. Only a nonzero result reaches
						// openVipChannelCallBack.
						if(isGettingTasks){
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										while(true){
											if(isGettingTasks){
												Thread.sleep(500);
											}else{
												break;
											}
										}
										int ret1= openVipChannel(taskId);
										if(ret1!=0){
											openVipChannelCallBack(taskId,ret1);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
							
						}else{
							int ret1= openVipChannel(taskId);
							if(ret1!=0){
								openVipChannelCallBack(taskId,ret1);
							}
						}
						
						break;
					case OPEN_LXCHANNEL:
						// Same deferral and reporting as the VIP channel, through
						// openLxChannelCallBack.
						if(isGettingTasks){
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										while(true){
											if(isGettingTasks){
												Thread.sleep(500);
											}else{
												break;
											}
										}
										int ret1= openLxChannel(taskId);
										if(ret1!=0){
											openLxChannelCallBack(taskId,ret1);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
						}else{
							int ret1= openLxChannel(taskId);
							if(ret1!=0){
								openLxChannelCallBack(taskId,ret1);
							}
						}
						
						break;
					}
				};
			};
			// Blocks this thread from here on, dispatching queued messages one at a time.
			Looper.loop();
		};

		@Override
		public void start() {
			// mMessageQueue is cleared before the thread starts and only set once run() builds the
			// Handler; start() waits for it, so no request made after getInstance is dropped.
			mMessageQueue = null;
			super.start();
			while (mMessageQueue == null) Thread.yield();
		}
	};
	
	/**
	 * 本地线程定时更新 离线下载任务的定时器回调消息发送
	 */
	private class TaskUpdateTimerTask extends TimerTask {
		@Override
		public void run() {
			if(mMessageQueue!=null && !isGettingTasks){
				boolean isOnline = Util.isNetworkAvailable(context);
				if (isOnline) {
					mMessageQueue.sendEmptyMessage(UPDATE_ALL_REMOTE_TASK);
				}
			}
		}
	}

}
