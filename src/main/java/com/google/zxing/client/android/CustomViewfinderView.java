/*
 * Calling drawViewfinder only schedules a redraw through invalidate, which draws nothing beyond
 * standard View drawing.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 应用码模式的取景框。CameraActivity 只声明了它（mAppFinder 从未赋值，没有布局使用它），
 * 因此这里只有调用方用到的 drawViewfinder：重画自己，本身不画任何内容。
 */
public class CustomViewfinderView extends View {

	public CustomViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
