/*
 * Thin static helpers for the scanning screens: a toast, the external storage root path and
 * debug-level logging.
 */
package com.cyvolio.remotedownload.qrcode;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

/**
 * 扫描界面用到的工具方法：提示、SD卡目录和日志
 */
public class Util {

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	/** 外部存储的根目录，以 "/" 结尾 */
	public static String getSDCardDir() {
		// The trailing slash lets callers append a file name directly.
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
