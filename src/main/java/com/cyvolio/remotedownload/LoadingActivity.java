/*
 * Splash screen that, on the first launch, adds a launcher shortcut, deletes .td and .cfg files
 * from the TDDOWNLOAD folder and opens the guide pages, and on later launches opens the login
 * page. onCreate starts a worker thread with its own Looper; once the worker has made its handler,
 * it sends INIT_IS_FIRST_OPEN to the main-thread handler, which reads the launch counter and sends
 * INIT_DOWNLOAD_ENGINE back with the next page in arg1. The worker obtains the DownloadEngine,
 * does the first-use work if needed, and after half a second the main handler starts the chosen
 * page and finishes. Pressing back stops the engine and kills the process.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.cyvolio.remotedownload.service.DownloadEngine;

import java.io.File;

public class LoadingActivity extends Activity{
	
	
	private int screenWidth;
	private int screenHeight;
	private DownloadEngine dEngine;
	/**
	 * Read from preferences on the main thread and incremented and saved only on the first-use
	 * path, so any later launch goes to login.
	 */
	public static int useAccount = 0;// 为 0 表示尚未显示过引导页
	private SharedPreferences mSharedPreferences = null;
	private SharedPreferences.Editor mEditor = null;
	public static final String PREFERENCES = "FIRSTUSE_PREFERENCES";
	public static final String USEACCOUNT = "USEACCOUNT";
	private Handler asyncThreadHandler;
	/**
	 * GOTO_LOGINACTIVITY and GOTO_FLIPACTIVITY serve both as message codes for
	 * loadingCompleteHandler and as arg1 values in INIT_DOWNLOAD_ENGINE messages.
	 */
	private static final int GOTO_LOGINACTIVITY = 1;
	private static final int LOAD_FINISH = 0;
	private static final int GOTO_FLIPACTIVITY = 2;
	private static final int INIT_DOWNLOAD_ENGINE = 3;
	private static final int INIT_IS_FIRST_OPEN = 4;
	
	/**
	 * 判断当前使用中的目录下是否有自己的任务，有就删除
	 */
	private boolean checkContainTask(){
		
		// The deletion runs on its own thread, so this method returns false at once, before any
		// file is removed.
		new Thread(new Runnable(){


			@Override
			public void run() {
				String sdcard = Environment.getExternalStorageDirectory().getPath();
				String filePath = sdcard + "/" + "TDDOWNLOAD" + "/";
				File mFile = new File(filePath);
				try {
					if (mFile.isDirectory()) {
						File[] fs = mFile.listFiles();
						if(fs!=null && fs.length>0){
							for(File f : fs){
								// Only files directly inside the folder with a .td or .cfg suffix
								// are deleted; subfolders are not searched.
								if(f.getName().endsWith(".td") 
										|| f.getName().endsWith(".cfg")){
									f.delete();
								}
							}
						}
					}
				} catch (SecurityException e) {
				
				}
			}
			
		}).start();
		
		return false;
	}
	
	/**
	 * Built as a field initializer while the activity is constructed on the main thread, so its
	 * messages are handled there and may start activities.
	 */
	private Handler loadingCompleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			switch(msg.what){
			case GOTO_FLIPACTIVITY:
				intent.setClass(LoadingActivity.this, FirstUseFlipActivity.class);
				LoadingActivity.this.startActivity(intent);
				// Finishing the splash keeps back navigation from returning to it.
				LoadingActivity.this.finish();
				break;
			case GOTO_LOGINACTIVITY:
				intent.setClass(LoadingActivity.this, LoginActivity.class);
				LoadingActivity.this.startActivity(intent);
				LoadingActivity.this.finish();
				break;
			// Runs on the main thread. It reads the first-use counter, then asks the worker to
			// start the engine: arg1 names the page to open next.
			case INIT_IS_FIRST_OPEN:
				useAccount = mSharedPreferences.getInt(USEACCOUNT, 0);
				Log.d("useAccount",String.valueOf(useAccount));
				if (useAccount == 0) {
					// 如果没有使用过引导页，则需要转至引导页界面
					asyncThreadHandler.obtainMessage(INIT_DOWNLOAD_ENGINE, GOTO_FLIPACTIVITY, 0)
							.sendToTarget();
				} else {
					// 如果使用过引导页则引导到登陆页面
					asyncThreadHandler.obtainMessage(INIT_DOWNLOAD_ENGINE, GOTO_LOGINACTIVITY, 0)
							.sendToTarget();
				}
				break;
			}
		}
	};

	private class AsyncThread extends Thread {
		@Override
		public void run() {
			// The Looper must be prepared before the Handler is created so the handler binds to
			// this thread; until then asyncThreadHandler is null, which is why INIT_IS_FIRST_OPEN
			// is sent only after it is assigned.
			Looper.prepare();
			asyncThreadHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case INIT_DOWNLOAD_ENGINE:
						// Obtaining the engine here keeps its startup off the main thread.
						dEngine = DownloadEngine.getInstance(LoadingActivity.this);
						if (msg.arg1 == GOTO_FLIPACTIVITY) {// 引导页时可以添加快捷键
							addShortcut();
							checkContainTask();
							// commit writes synchronously, so the new count is stored before the
							// guide page is requested.
							mEditor.putInt(USEACCOUNT, ++useAccount);
							mEditor.commit();
							// The half-second delay keeps the splash visible for at least that
							// long after the engine is ready.
							loadingCompleteHandler.sendEmptyMessageDelayed(GOTO_FLIPACTIVITY, 500);
						} else {
							loadingCompleteHandler.sendEmptyMessageDelayed(GOTO_LOGINACTIVITY, 500);
						}
						break;
					}
				}
			};
			// 初始化检查是否是第一次打开软件
			loadingCompleteHandler.obtainMessage(INIT_IS_FIRST_OPEN).sendToTarget();
			// Blocks this thread handling messages until onDestroy quits the Looper.
			Looper.loop();
		}
	}
	
	private AsyncThread mAsyncThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		mSharedPreferences = getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		// A single editor is kept and reused by the worker thread on the first-use path.
		mEditor = mSharedPreferences.edit();
		
		mAsyncThread = new AsyncThread();
		mAsyncThread.start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if((event.getKeyCode()==KeyEvent.KEYCODE_BACK)&&(event.getAction()==KeyEvent.ACTION_DOWN)){
			// The engine may still be null if back is pressed before the worker has handled
			// INIT_DOWNLOAD_ENGINE.
			if(dEngine != null){
				dEngine.stopDownloadEngine();
			}
			finish();
			// Ends the whole process, not just this activity, so no other component of the app
			// keeps running.
			android.os.Process.killProcess(android.os.Process.myPid());
			return true;
		}else{
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * 获取IMEI
	 */
	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, for example on devices without telephony, and a fixed
		// fallback string is then returned.
		String imei = tm.getDeviceId();
		if (imei == null) {
			imei = "000000000000000";
		}
		return imei;
	}

	/**
	 * 获取系统信息
	 */
	public String getSystemInfo() {
		// Joins the SDK level, manufacturer and model with underscores, for example
		// 23_maker_model.
		String info = Build.VERSION.SDK;
		info += "_";
		info += Build.MANUFACTURER;
		info += "_";
		info += Build.MODEL;
		return info;
	}

	/**
	 * 获取屏幕大小
	 */
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * 获取屏幕宽度
	 */
	public int getScreenWidth() {
		// Zero means not yet measured, so the size is read from the display on first use and
		// cached afterwards.
		if (screenWidth == 0) {
			getScreenSize();
		}
		return screenWidth;
	}

	/**
	 * 获取屏幕高度
	 */
	public int getScreenHeight() {
		if (screenHeight == 0) {
			getScreenSize();
		}
		return screenHeight;
	}

	/**
	 * 添加快捷键
	 */
	private void addShortcut() {
		// Asks the launcher, through its shortcut-install broadcast, to add a home-screen shortcut
		// that reopens this activity.
		Intent addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 快捷键名称
		String title = getString(R.string.app_name);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
		Intent myIntent = new Intent(this, LoadingActivity.class);
		
		myIntent.setAction("android.intent.action.MAIN");
		myIntent.addCategory("android.intent.category.LAUNCHER");
		// Sets an explicit component, so the shortcut opens LoadingActivity in this package and
		// not whatever else answers the MAIN launcher action.
		myIntent.setClassName("com.cyvolio.remotedownload", LoadingActivity.class.getName());
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
		addShortcutIntent
				.putExtra("android.intent.extra.shortcut.INTENT", myIntent);
		addShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", title);
		addShortcutIntent.putExtra(
				"android.intent.extra.shortcut.ICON_RESOURCE", icon);
		// 不允许重复创建
		addShortcutIntent.putExtra("duplicate", false);
	
		// 广播添加快捷键
		sendBroadcast(addShortcutIntent);
	
	}
	
	@Override
	protected void onDestroy() {
		// Stops the worker's Looper so its thread can end, once the worker has created its handler.
		if (asyncThreadHandler != null) {
			asyncThreadHandler.getLooper().quit();
		}
		super.onDestroy();
	}

}
