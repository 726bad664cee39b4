/*
 * Static helpers shared by the screens: toasts, a progress dialog that is shown or hidden only
 * when its state changes, a connectivity check with a shortcut dialog to the settings,
 * download-link validation and readable file sizes.
 */
package com.cyvolio.remotedownload.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.cyvolio.remotedownload.R;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * 公共工具方法：提示、进度框、网络状态、URL校验和文件大小显示
 */
public class Util {

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	// http/https/ftp 需要主机名；其他协议的链接和磁力链接按协议头判断
	private static final Pattern URL_PATTERN = Pattern.compile(
			"(?i)((https?|ftp)://[\\w-]+(\\.[\\w-]+)*(:\\d+)?(/\\S*)?|(?!(https?|ftp)://)[a-z][a-z\\d+.-]*://\\S+|magnet:\\?\\S+)");

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showDialog(ProgressDialog dialog) {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	/**
	 * The message is replaced even when the dialog is already visible, so a second request only
	 * changes its text.
	 */
	public static void showDialog(ProgressDialog dialog, String message) {
		if (dialog != null) {
			dialog.setMessage(message);
			showDialog(dialog);
		}
	}

	public static void dismissDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and having no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 网络不可用提示框：取消关闭提示框，设置打开系统的网络设置
	 */
	public static void showNetWorkErrDialog(final Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.network_dialog);
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		dialog.show();
	}

	public static boolean isUrlValid(String url) {
		return url != null && URL_PATTERN.matcher(url.trim()).matches();
	}

	/**
	 * 文件大小转为可读文字，如 1572864 保留两位小数为 "1.5MB"
	 */
	public static String convertFileSize(long size, int decimals) {
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB. 1536 becomes 1.5 in KB,
		// 2^50 stays 1024 in TB, and 0 or a negative size stays in B.
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// The '#' digits drop trailing zeros, so 1.50 prints as 1.5. With 0 decimals DecimalFormat
		// rounds half-even, so 1.5KB becomes 2KB.
		StringBuilder pattern = new StringBuilder("0");
		if (decimals > 0) {
			pattern.append('.');
			for (int i = 0; i < decimals; i++) {
				pattern.append('#');
			}
		}
		return new DecimalFormat(pattern.toString()).format(value) + SIZE_UNITS[unit];
	}
}
