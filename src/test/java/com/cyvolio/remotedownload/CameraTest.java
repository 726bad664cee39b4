/*
 * Robolectric tests for the QR scanning screen. One feeds a synthetic frame showing a QR code and
 * expects a success toast, the scanner to finish and a downloader named after the key to appear in
 * the grid. The other runs with no camera and expects an error dialog whose button closes the
 * scanner.
 */
package com.cyvolio.remotedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.cyvolio.remotedownload.vo.RemoteDevice;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.HimCameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class CameraTest extends ScreenTestBase {

	/** The host's part: the preview surface appears and the camera delivers one NV21 frame showing a QR code. */
	private static void showQrCode(CameraActivity scanner, String text) throws Exception {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.bt_ca_preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Reads the manager's private camera to get the preview size and to reach its shadow.
		Camera camera = ReflectionHelpers.getField(HimCameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The NV21 size is width*height luma bytes plus half as many interleaved chroma bytes.
		// Luma is filled white and chroma neutral 128, so the image is grey-scale.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		// A 640x480 preview gives side 120, drawn at left 260 and top 180, in the middle of the
		// frame.
		int side = size.height / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		int left = (size.width - side) / 2, top = (size.height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Dark modules become luma 0 and light ones 255, written row by row into the luma
				// plane.
				frame[(top + y) * size.width + left + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		// Delivers the frame to the pending one-shot preview callback.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void scannedKeyBindsTheDownloaderAndTheListShowsIt() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers one back camera so the scanner can open it.
		ShadowCamera.addCameraInfo(0, back);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

		RemoteActivity devices = signIn("user");
		GridView grid = (GridView) devices.findViewById(R.id.main_gridView);
		// The last grid cell is the add cell, because the count is the number of devices plus one.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.QRCode).performClick();
		CameraActivity scanner = follow(CameraActivity.class);

		showQrCode(scanner, "A1B2C3");
		waitForToast("二维码解码成功：A1B2C3");
		assertTrue(scanner.isFinishing());
		waitFor("the bound downloader in the list", () -> {
			ListAdapter adapter = grid.getAdapter();
			// A count of 2 means one device plus the add cell.
			return adapter.getCount() == 2 && "下载器-A1B2C3".equals(((RemoteDevice) adapter.getItem(0)).deviceName);
		});
	}

	@Test
	public void cameraThatCannotOpenShowsTheErrorDialogWhoseButtonClosesTheScreen() throws Exception {
		// the host has no camera
		CameraActivity scanner = start(CameraActivity.class);
		AlertDialog dialog = (AlertDialog) waitForDialog();
		assertEquals("相机故障,无法扫描", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the scanner closed", scanner::isFinishing);
	}
}
