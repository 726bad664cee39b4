/*
 * Holds the single camera used for scanning behind static init, get and release, and turns the
 * camera's one-shot callbacks into Handler messages. A typical order is init, openDriver,
 * setPreviewDisplay and setAppCodeParameters, then startPreview; requestPreviewFrame and
 * requestAutoFocus act only while previewing. stopPreview clears both pending requests, and
 * closeDriver frees the hardware. The framing rect comes from a registered listener, and
 * buildLuminanceSource maps it from screen to preview-frame coordinates.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 扫描界面使用的相机：打开和关闭相机、预览、对焦、取预览帧、拍照，以及取景框的位置。
 * CameraActivity 只以竖屏显示，预览画面因此旋转 90 度。
 */
public final class HimCameraManager {

	/** 对焦完成后隔这么久才把消息交给 handler，handler 再请求下一次对焦 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	/**
	 * Static instance. release only drops this reference, so closeDriver must run first or the
	 * open camera can no longer be reached through get.
	 */
	private static HimCameraManager cameraManager;

	private final Point screenResolution;
	private final Point cameraResolution = new Point();
	private Camera camera;
	/**
	 * Guards start and stop, and the two request methods do nothing unless it is set.
	 */
	private boolean previewing;
	private OnCalculateFramingRectListener framingRectListener;
	private final CallbackTarget previewTarget = new CallbackTarget();
	private final CallbackTarget autoFocusTarget = new CallbackTarget();

	/** 计算取景框（屏幕坐标）的回调 */
	public interface OnCalculateFramingRectListener {
		Rect calculateFramingRect(Point screenResolution);
	}

	/** 预览帧和对焦的结果都以一条消息交给请求者，只交一次 */
	private final class CallbackTarget implements Camera.PreviewCallback, Camera.AutoFocusCallback {
		private Handler handler;
		private int message;

		void set(Handler handler, int message) {
			this.handler = handler;
			this.message = message;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (handler != null) {
				// arg1 and arg2 are the preview size recorded by setAppCodeParameters, and they
				// are 0 if that was never called.
				handler.obtainMessage(message, cameraResolution.x, cameraResolution.y, data).sendToTarget();
				// Cleared so that later frames go nowhere until the next requestPreviewFrame.
				handler = null;
			}
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (handler != null) {
				// success is boxed into obj, and the delay spaces out repeated focus requests from
				// the receiving handler.
				handler.sendMessageDelayed(handler.obtainMessage(message, success), AUTO_FOCUS_INTERVAL_MS);
				handler = null;
			}
		}
	}

	public static void init(Context context) {
		// Only the first call creates the instance; later calls keep the screen size read from the
		// first context.
		if (cameraManager == null) {
			cameraManager = new HimCameraManager(context);
		}
	}

	public static HimCameraManager get() {
		return cameraManager;
	}

	public static void release() {
		cameraManager = null;
	}

	private HimCameraManager(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/** 打开后置相机；没有相机或相机打不开时抛出异常（Camera.open 在没有后置相机时返回 null） */
	public void openDriver() throws IOException {
		if (camera == null) {
			if (Camera.getNumberOfCameras() == 0) {
				throw new IOException("no camera");
			}
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back-facing camera");
			}
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		if (camera != null) {
			camera.setPreviewDisplay(holder);
		}
	}

	/** 扫码用的参数：竖屏显示预览，支持时自动对焦；记下预览帧的大小 */
	public void setAppCodeParameters() {
		if (camera == null) {
			return;
		}
		// Turns only the shown preview to portrait; frames passed to callbacks keep the sensor's
		// landscape layout.
		camera.setDisplayOrientation(90);
		Camera.Parameters parameters = camera.getParameters();
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			camera.setParameters(parameters);
		}
		Camera.Size size = parameters.getPreviewSize();
		cameraResolution.set(size.width, size.height);
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			// Clearing both targets keeps any callback still in flight from reaching a handler
			// after the preview ends.
			previewTarget.set(null, 0);
			autoFocusTarget.set(null, 0);
			previewing = false;
		}
	}

	public void cancelFocus() {
		if (camera != null && previewing) {
			autoFocusTarget.set(null, 0);
			camera.cancelAutoFocus();
		}
	}

	/** 对焦完成后 handler 收到 message（obj 为是否对焦成功） */
	public void requestAutoFocus(Handler handler, int message) {
		if (camera != null && previewing) {
			autoFocusTarget.set(handler, message);
			camera.autoFocus(autoFocusTarget);
		}
	}

	/** 下一帧预览交给 handler：message 的 obj 为 NV21 数据，arg1、arg2 为帧的宽和高 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewTarget.set(handler, message);
			// One-shot, so only one frame is delivered per request and the decode loop must ask
			// again after each frame.
			camera.setOneShotPreviewCallback(previewTarget);
		}
	}

	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (camera != null) {
			camera.takePicture(shutter, raw, jpeg);
		}
	}

	public void setOnCalculateFramingRectListener(OnCalculateFramingRectListener listener) {
		framingRectListener = listener;
	}

	/** 取景框在屏幕上的位置，由监听者按屏幕分辨率算出；没有监听者时为 null */
	public Rect getFramingRect() {
		return framingRectListener == null ? null : framingRectListener.calculateFramingRect(screenResolution);
	}

	/**
	 * 预览帧中取景框内的亮度数据。预览帧是横向的，竖屏上显示时顺时针转了 90 度：
	 * 屏幕的 y 对应帧的 x，屏幕的 x 反向对应帧的 y。
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRect();
		if (rect == null) {
			return null;
		}
		// Example: screen 1080x1920, frame 1280x720, rect left 240, top 660, right 840, bottom
		// 1260. Frame left = 660*1280/1920 = 440 and right = 1260*1280/1920 = 840. Top = 720 -
		// 840*720/1080 = 160 and bottom = 720 - 240*720/1080 = 560, giving a 400x400 crop. Integer
		// division truncates, and max and min clamp the result to the frame.
		int left = Math.max(0, rect.top * width / screenResolution.y);
		int right = Math.min(width, rect.bottom * width / screenResolution.y);
		int top = Math.max(0, height - rect.right * height / screenResolution.x);
		int bottom = Math.min(height, height - rect.left * height / screenResolution.x);
		return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
	}
}
