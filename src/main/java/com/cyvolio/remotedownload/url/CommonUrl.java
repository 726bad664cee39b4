/*
 * Implements UrlUtil.getDownLoadUrl by starting a background thread and returning 0 at once,
 * before that thread runs.
 */
package com.cyvolio.remotedownload.url;

import android.content.Context;
import android.os.Handler;

public class CommonUrl extends UrlUtil{

	@Override
	int getDownLoadUrl(final String url, final Context context, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
		return 0;
	}

}
