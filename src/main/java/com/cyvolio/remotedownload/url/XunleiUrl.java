/*
 * Handles URLs that URLFactory does not route to YouKuUrl by calling DownloadEngine.getInstance
 * with the context and returning 0.
 */
package com.cyvolio.remotedownload.url;

import android.content.Context;
import android.os.Handler;

import com.cyvolio.remotedownload.service.DownloadEngine;

public class XunleiUrl extends UrlUtil {

	@Override
	int getDownLoadUrl(String url, Context context, Handler handler) {
		DownloadEngine.getInstance(context);
		return 0;
	}
}
