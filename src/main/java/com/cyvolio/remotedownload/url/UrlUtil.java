/*
 * Base for download-address parsers, which return their results through a Handler, plus static
 * checks that classify a name by its file extension.
 */
package com.cyvolio.remotedownload.url;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 下载地址解析的基类，并按文件名后缀判断文件类型
 */
public abstract class UrlUtil {

	private static final String[] VIDEO = { ".mp4", ".flv", ".avi", ".rmvb", ".rm", ".mkv", ".wmv", ".mov", ".3gp", ".mpg", ".mpeg", ".ts" };
	private static final String[] APK = { ".apk" };
	private static final String[] MP3 = { ".mp3", ".wma", ".wav", ".aac", ".flac", ".ape", ".ogg", ".m4a" };
	private static final String[] IMAGE = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	/**
	 * ".gz" also matches names ending in ".tar.gz", because only the end of the name is tested.
	 */
	private static final String[] RAR = { ".rar", ".zip", ".7z", ".tar", ".gz" };

	/**
	 * 解析 url，结果通过 handler 发回
	 */
	abstract int getDownLoadUrl(String url, Context context, Handler handler);

	/**
	 * A null handler drops the result silently; otherwise the message is queued to run on the
	 * handler's own thread.
	 */
	public void sendMessage(Handler handler, int what, Object obj) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what, obj);
			msg.sendToTarget();
		}
	}

	public static boolean isVideoUrl(String name) {
		return endsWith(name, VIDEO);
	}

	public static boolean isApkUrl(String name) {
		return endsWith(name, APK);
	}

	public static boolean isMp3Url(String name) {
		return endsWith(name, MP3);
	}

	public static boolean isImageUrl(String name) {
		return endsWith(name, IMAGE);
	}

	public static boolean isRarUrl(String name) {
		return endsWith(name, RAR);
	}

	/**
	 * Matching ignores case and checks only the very end of the string: "Clip.MKV" counts as
	 * video, "clip.mkv?x=1" matches nothing, and null gives false.
	 */
	private static boolean endsWith(String name, String[] suffixes) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase();
		for (String suffix : suffixes) {
			if (lower.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}
}
