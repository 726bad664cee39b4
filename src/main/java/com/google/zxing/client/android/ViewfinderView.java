/*
 * Each draw asks the shared camera manager for the framing rect and skips drawing entirely while
 * there is none. drawViewfinder and drawResultBitmap switch between the scanning look and a still
 * result image.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.HimCameraManager;
import com.cyvolio.remotedownload.R;

/**
 * 盖在相机预览上的取景框：框外半透明遮罩，框线和中间的红色扫描线；
 * 解码后可在框内显示结果图片。
 */
public final class ViewfinderView extends View {

	private static final int FRAME_LINE = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap resultBitmap;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		HimCameraManager manager = HimCameraManager.get();
		Rect frame = manager == null ? null : manager.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		// 框外的遮罩
		paint.setColor(getResources().getColor(resultBitmap != null ? R.color.result_view : R.color.viewfinder_mask));
		// Four strips surround the frame: full-width above and below, and side strips only between
		// frame.top and frame.bottom so the corners are not painted twice.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		if (resultBitmap != null) {
			// A null source rect scales the whole bitmap into the frame. Returning here leaves out
			// the frame lines and the scan line.
			canvas.drawBitmap(resultBitmap, null, frame, paint);
			return;
		}
		// 框线
		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		// The lines are FRAME_LINE thick (2 px) and lie inside the frame edges.
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + FRAME_LINE, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + FRAME_LINE, frame.bottom, paint);
		canvas.drawRect(frame.right - FRAME_LINE, frame.top, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - FRAME_LINE, frame.right, frame.bottom, paint);
		// 扫描线
		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		// With frame top 660 and height 600, middle is 960 and the line runs from y 959 to 961,
		// inset from the side lines.
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + FRAME_LINE, middle - 1, frame.right - FRAME_LINE, middle + 1, paint);
	}

	/** 回到扫描状态：去掉结果图片并重画取景框 */
	public void drawViewfinder() {
		resultBitmap = null;
		invalidate();
	}

	/** 在取景框内显示解码得到的图片 */
	public void drawResultBitmap(Bitmap barcode) {
		resultBitmap = barcode;
		invalidate();
	}
}
