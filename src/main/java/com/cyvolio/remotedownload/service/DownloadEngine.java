/*
 * Wraps a native download engine as a process-wide singleton. A static block loads the native
 * libraries. The first getInstance call builds the instance, creates the download folder and
 * initializes the engine. Callback codes passed to sendMessage are queued on a dedicated Looper
 * thread and handed back to native code there. Login and offline-task results go as messages to
 * handlers that screens register. A login where both codes are zero starts member-info fetching,
 * retried every second until it succeeds. Offline tasks are cached, and a copy is sent to the
 * offline handler.
 */
package com.cyvolio.remotedownload.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyvolio.remotedownload.LoginActivity;
import com.cyvolio.remotedownload.MyFileLiXianActivity;
import com.cyvolio.remotedownload.vo.MemberInfo;
import com.cyvolio.remotedownload.vo.TaskInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 获取下载引擎实例，其中提供登录判断以及离线任务的获取 
 *
 */
public class DownloadEngine {

	/**
	 * Message code of the only kind of message the message thread acts on.
	 */
	private static final int JNI_BRIDGE = 1000;
	// 在此填入引擎分配的应用ID
	private static final int APP_ID = 0;
	/**
	 * Written by the message thread once its Looper is ready, and read from other threads by start
	 * and sendMessage, hence volatile.
	 */
	private volatile Handler mMessageQueue;
	
    public static final String DOWNLOAD_DEFAULT_PATH = "TDDOWNLOAD/";
    public static final String SYSTEM_DEFAULT_PATH = "Thunder/";
    
	// 离线引擎实例化
	private static volatile DownloadEngine downloadEngine;
	// 上下文，传给引擎初始化
	private Context mContext;
	// 用于处理引擎发送过来的事件
	private MessageThread mMessageThread;
	// 引擎是否初始化
	private boolean hasInit = false;
	private Handler loginHandler;
	private Handler offlineHandler;
	public MemberInfo memberInfo= new MemberInfo();
	private String mSystemPath;
	private List<TaskInfo> lxDownloadTasks;
	private String picPath;
	
	public MemberInfo getMemberInfoObj(){
		return memberInfo;
	}
	
	public String getPicPath() {
		return picPath;
	}
	
	static {
		System.loadLibrary("common");
		System.loadLibrary("xlxml");
		System.loadLibrary("download_engine");
		System.loadLibrary("xunlei_share_android");
		// Runs after all four libraries are loaded, once when the class is loaded.
		initIDs();
	}
	
	private native static int initIDs();
	private native int init(Context context, DownloadEngine engine,String systemPath,String cfgFilePath, int appid, int appversion);
	private native int uninit();
	/**
	 * 
	 * @param userId
	 * @param token
	 */
	public native int userLogin(String userId, String token);
	public native int getMemberInfo();
	public native String getDownloadPath();
	public native int setDownloadPath(String path);
	public native int userLogout();
	public native int getAllLxTasks();
	public native static int sendMessageHandler(int iCallBack,int iUserData);
	
	private DownloadEngine(Context context) {
		mContext = context;
		//开线程处理引擎层发送过来的消息
        mMessageThread = new MessageThread();
        mMessageThread.start();
        // For example, the package com.example gives /data/data/com.example/Thunder/.
        mSystemPath="/data/data/"+context.getPackageName()+"/"+SYSTEM_DEFAULT_PATH;
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        // Adds a separator only when needed: a root of /sdcard and a root of /sdcard/ both give
        // /sdcard/TDDOWNLOAD/.
        if (rootPath.endsWith("/")) {
            downloadPath = rootPath + DOWNLOAD_DEFAULT_PATH;
        } else {
            downloadPath = rootPath + "/" + DOWNLOAD_DEFAULT_PATH;
        }
        // The result is ignored; it is false both on failure and when the folder already exists.
        ensureDir(downloadPath);
	}
	
	private String downloadPath;
	
	/**
	 * Double-checked locking on the volatile field. Only the first caller's context is kept, and
	 * later contexts are ignored.
	 */
	public static DownloadEngine getInstance(Context context) {
		if (downloadEngine == null) {
			synchronized (DownloadEngine.class) {
				if (downloadEngine == null) {
					downloadEngine = new DownloadEngine(context);
					//获取引擎实例后启动下载引擎
					downloadEngine.startDownloadEngine();
				}
			}
		}
		return downloadEngine;
	}
	/**
	 * 在启动引擎后初始化引擎所需要的主要设置
	 */
	private void startDownloadEngine() {
		// init runs before setDownloadPath. lxDownloadTasks is created here, so the task callback
		// relies on this method having run. The string "1.0" fills the cfgFilePath parameter.
		init(mContext, this, mSystemPath, "1.0",APP_ID,34);
		lxDownloadTasks = new ArrayList<TaskInfo>();
        setDownloadPath(downloadPath);
		hasInit = true;
	}
	
	public void stopDownloadEngine() {
		// The singleton field stays set, so getInstance keeps returning this same instance
		// afterwards.
		hasInit = false;
		uninit();
	}

	public void setLoginHandler(Handler loginHandler) {
		this.loginHandler = loginHandler;
	}

	public void setOfflineHandler(Handler offlineHandler) {
		this.offlineHandler = offlineHandler;
	}

	public void sendMessage(int iCallBack, int iUserData) {
        // A message sent before the queue exists is dropped; after construction, start has already
        // waited for the queue.
        if (mMessageQueue != null) {
            Message msg = mMessageQueue.obtainMessage(JNI_BRIDGE);
            Bundle data = new Bundle();
            data.putInt("callBack", iCallBack);
            data.putInt("userData", iUserData);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
	
	/**
	 * 初始化下载目录
	 * 
	 * @param dirPath
	 */
    public static boolean ensureDir(String dirPath) {
        if (dirPath == null)
            return false;
        File f = new File(dirPath);
        boolean ret = false;
        if (!(f.exists() && f.isDirectory())) {
            try {
                ret = f.mkdirs();
            } catch (java.lang.SecurityException se) {
                ret = false;
                se.printStackTrace();
            }
        }
        return ret;
    }
	
	private class MessageThread extends Thread {

		@Override
		public void run() {
			// Looper.prepare must come before the Handler is created so that the Handler binds to
			// this thread.
			Looper.prepare();
			mMessageQueue = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case JNI_BRIDGE:
						Bundle bundle = msg.getData();
						// Hands the callback codes back to native code on this thread.
						sendMessageHandler(bundle.getInt("callBack"),bundle.getInt("userData"));
						break;
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
		@Override
		public void start() {
			// Clears the queue, starts the thread and spins until run has created the Handler, so
			// the constructor returns only with a usable queue.
			mMessageQueue=null;
			super.start();
			while (mMessageQueue == null) Thread.yield();
		}
	}

	// 获取会员信息失败时每秒重试，直到成功
	private void getMemberInfoComfirm(){
	  // Only a nonzero first result starts the background retry. The retry stops at the first zero
	  // result, or on an exception such as an interrupt during sleep.
	  int result = getMemberInfo();
      if (result != 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						do {
							Thread.sleep(1000);
							int result = getMemberInfo();
							if (result == 0) {
								break;
							}
						} while (true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
      }		
	}
	/*
	 * loginCallBackHandler
	 */
	public void loginCallBackNotify(int iCallBack,int iUserData)
	{
		if (loginHandler != null) {
			Message msg = loginHandler.obtainMessage();
			msg.what = LoginActivity.LOGIN_CALL_BACK;
			msg.arg1 = iCallBack;
			msg.arg2 = iUserData;
			msg.sendToTarget();
			// Member info is fetched only when a login handler is registered and both codes are
			// zero.
			if (iCallBack == 0 && iUserData == 0) {
				getMemberInfoComfirm();
			}
		}
	}

	public void getAllLxTasksCallBackNotify(int iCallBack,TaskInfo[] taskInfos) {
		// On a nonzero code the previous cache is kept, and it is still sent below.
		if(iCallBack==0){
			lxDownloadTasks.clear();
			for (int i = 0; i < taskInfos.length; i++) {
				TaskInfo lxInfo = taskInfos[i];
				// Tasks of type 5 are left out of the cache.
				if (lxInfo.taskType != 5) {
					lxDownloadTasks.add(lxInfo);
				}
			}
		}
		
		if (offlineHandler != null) {
			Message msg = offlineHandler.obtainMessage();
			msg.what = MyFileLiXianActivity.UPDATE_ALL_OFFLINE_TASK;
			// A copy is sent so that later clears of the cache do not change the list the receiver
			// holds.
			msg.obj = new ArrayList<TaskInfo>(lxDownloadTasks);
			msg.sendToTarget();
		}
	}
}
