/*
 * Runs the scan loop for CameraActivity. This handler asks the camera for one preview frame, a
 * private HandlerThread decodes it, and the outcome comes back as decode_succeeded or
 * decode_failed. A failure requests the next frame at once, while auto-focus repeats on its own
 * message loop as long as the state is PREVIEW. A success stops both loops until restart_preview
 * arrives, and quitSynchronously ends the thread and discards queued results.
 */
package com.google.zxing.client.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.HimCameraManager;
import com.google.zxing.common.HybridBinarizer;
import com.cyvolio.remotedownload.CameraActivity;
import com.cyvolio.remotedownload.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码的状态机：取一帧预览交给自己的解码线程，解码失败就取下一帧，
 * 成功后在主线程把结果交给 CameraActivity.handleScanCodeDecode。
 */
public final class ScanCodeActivityHandler extends Handler {

	private final CameraActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Read and written by handleMessage, quitSynchronously and restartPreviewAndDecode; decode
	 * never touches it.
	 */
	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	public ScanCodeActivityHandler(CameraActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.activity = activity;
		// 没有指定格式时只解二维码
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);

		decodeThread = new HandlerThread("ScanCodeDecode");
		decodeThread.start();
		// The reader is used only from this thread, one frame at a time.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};
		// Starts as SUCCESS so the guard in restartPreviewAndDecode lets the first cycle begin.
		state = State.SUCCESS;
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.auto_focus:
			// 只在预览时继续对焦
			if (state == State.PREVIEW) {
				// The camera manager delays the focus reply, so each re-request here is spaced
				// apart from the last.
				HimCameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		case R.id.restart_preview:
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			// Leaving PREVIEW stops the focus loop, and no new frame is requested after a success.
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			Bitmap barcode = bundle == null ? null : (Bitmap) bundle.getParcelable("barcode_bitmap");
			activity.handleScanCodeDecode((Result) message.obj, barcode);
			break;
		case R.id.decode_failed:
			// 这一帧没有解出来，马上取下一帧
			state = State.PREVIEW;
			HimCameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
			break;
		}
	}

	/** 在解码线程上运行：解出结果或失败都发回本 handler */
	private void decode(byte[] data, int width, int height) {
		Result rawResult = null;
		HimCameraManager manager = HimCameraManager.get();
		// Without a camera manager or a framing rect, the frame counts as failed, which makes this
		// handler request another.
		PlanarYUVLuminanceSource source = manager == null ? null : manager.buildLuminanceSource(data, width, height);
		if (source != null) {
			try {
				rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// 这一帧中没有可识别的二维码
			} finally {
				// Reset after every attempt so nothing from this frame carries into the next.
				reader.reset();
			}
		}
		if (rawResult != null) {
			Message message = Message.obtain(this, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			// The thumbnail covers only the cropped framing area and travels in the message bundle
			// as an ARGB bitmap.
			int[] pixels = source.renderThumbnail();
			int thumbnailWidth = source.getThumbnailWidth();
			bundle.putParcelable("barcode_bitmap", Bitmap.createBitmap(pixels, 0, thumbnailWidth,
					thumbnailWidth, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
			message.setData(bundle);
			message.sendToTarget();
		} else {
			Message.obtain(this, R.id.decode_failed).sendToTarget();
		}
	}

	/** 停止解码线程，丢掉还没处理的解码结果 */
	public void quitSynchronously() {
		// DONE blocks later auto_focus and restart_preview messages, because both check for
		// PREVIEW or SUCCESS.
		state = State.DONE;
		decodeThread.quit();
		try {
			// Waits at most 500 ms for the thread to end before its queued results are removed.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// 继续退出
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			HimCameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
			HimCameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			activity.drawScanCodeViewfinder();
		}
	}
}
