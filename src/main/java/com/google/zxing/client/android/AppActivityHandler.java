/*
 * Drives the camera scan screen as a small state machine that is advanced by messages whose what
 * values are R.id constants. These messages restart the preview, record a successful decode,
 * return a result Intent to the caller, open a URL, or repeat auto-focus. Auto-focus asks for
 * itself again only while the state is PREVIEW, so any move to Capture, SUCCESS or DONE ends the
 * loop.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.HimCameraManager;
import com.cyvolio.remotedownload.CameraActivity;
import com.cyvolio.remotedownload.R;

import java.util.Vector;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
public class AppActivityHandler extends Handler {

	private static final String TAG = AppActivityHandler.class.getSimpleName();

	private CameraActivity activity;
	private State state;

	private enum State {
		PREVIEW, SUCCESS, DONE, Capture
	}

	public AppActivityHandler(CameraActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.activity = activity;
		// Starting in SUCCESS lets the restartPreviewAndDecode call below go ahead, because that
		// method acts only when the state is SUCCESS.
		state = State.SUCCESS;
		// Start ourselves capturing previews and decoding.
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.restart_preview:
			restartPreviewAndDecode();
			break;
		case R.id.decode_succeeded:
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			if (null == bundle) {
				break;
			}
			Bitmap barcode = (Bitmap) bundle.getParcelable("barcode_bitmap");
			break;
		case R.id.return_scan_result:
			activity.setResult(Activity.RESULT_OK, (Intent) message.obj);
			activity.finish();
			break;
		case R.id.launch_product_query:
			String url = (String) message.obj;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			activity.startActivity(intent);
			break;
		case R.id.auto_focus:
			// requestAutoFocus is given this handler and R.id.auto_focus, so the focus result
			// comes back to this same case and repeats only while previewing.
			if (state == State.PREVIEW) {
				HimCameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
			break;
		}
	}

	public void enterCapture() {
		state = State.Capture;
	}

	public void quitSynchronously() {
		state = State.DONE;
		// Decode messages still queued are dropped, so none is handled after shutdown.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	public void restartPreviewAndDecode() {
		// A call made while already in PREVIEW does nothing, so focus requests and viewfinder
		// redraws do not pile up.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			HimCameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			activity.drawAppViewfinder();
		}
	}

}
