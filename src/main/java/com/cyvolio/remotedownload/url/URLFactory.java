/*
 * Picks a UrlUtil for each URL. Addresses that contain the fixed site prefix go to YouKuUrl, and
 * every other non-null address goes to XunleiUrl. The chosen object's result is stored in
 * return_id and returned.
 */
package com.cyvolio.remotedownload.url;

import android.content.Context;
import android.os.Handler;

public class URLFactory {
	// 用于做工厂，根据判断决定走什么路
	private UrlUtil mUrlUtil;
	// 静态变量
	public static final int GET_OK = 1;
	public static final int GET_ERROR = 0;
	// 用于判断是哪个返回信息
	int return_id = -1;

	Handler mHandler;

	public int decode(String url, Context context, Handler handler) {
		// A null url returns -1 without creating any UrlUtil.
		if (url == null) {
			return -1;
		}
		// 首先判断是否是优酷的网址
		if (url.contains("http://v.youku.com")) {
			mUrlUtil = new YouKuUrl();
		} else {
			// 其他网址交给迅雷处理
			mUrlUtil = new XunleiUrl();
		}
		return_id = mUrlUtil.getDownLoadUrl(url, context, handler);
		return return_id;

	}

}
