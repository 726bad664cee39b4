/*
 * Shows a camera preview with a scan viewfinder and, when a QR code is decoded, beeps and
 * vibrates, hands the trimmed text to RemoteControl to bind a device, shows a toast and closes.
 * The camera driver is opened in onResume, but the preview and scan handler start only once both
 * the driver is open and the surface exists, so whichever of onResume or surfaceCreated runs last
 * starts them. onPause tears this down in reverse order. A tap on the qrcode view instead takes a
 * picture, which a background task rotates, centre-crops to the framing rectangle's size and saves
 * as a JPEG.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.CustomViewfinderView;
import com.google.zxing.client.android.FinishListener;
import com.google.zxing.client.android.ScanCodeActivityHandler;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.HimCameraManager;
import com.cyvolio.remotedownload.qrcode.Util;
import com.cyvolio.remotedownload.service.RemoteControl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class  CameraActivity extends Activity  implements SurfaceHolder.Callback,View.OnClickListener,HimCameraManager.OnCalculateFramingRectListener{
	
	/**
	 * Full gain for both channels, passed to setVolume when the beep player is prepared.
	 */
	private static final float BEEP_VOLUME = 1.0F;
	private static final int BUS_SYNC = 0;
	private static final int MAX_FRAME_WIDTH = 480;
	/**
	 * Only the height of the scan square is clamped to MIN_FRAME_HEIGHT..MAX_FRAME_HEIGHT in
	 * calculateFramingRect.
	 */
	private static final int MAX_FRAME_HEIGHT = 480;
	private static final int MIN_FRAME_HEIGHT = 120;
	private static final int MIN_FRAME_WIDTH = 120;
	
	private SurfaceHolder mHolder;
	
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; initPreviewEnv checks it so the
	 * preview is never started before the surface exists.
	 */
	private boolean mIsHolderCreated;
	
	private ViewfinderView mScanFinder;
	
	private CustomViewfinderView mAppFinder;
	
	private TextView mScanTip;
	
	/**
	 * Created in initHandler and null while no scan is running; onPause quits it and nulls it, so
	 * each resume builds a fresh one, and getScanCodeHandler may return null.
	 */
	private ScanCodeActivityHandler mScanHandler;
	
	/**
	 * Cleared in onResume when the ringer is not in normal mode; once cleared it stays false for
	 * the life of this activity instance.
	 */
	private boolean playBeep = true;
	
	private boolean mSync;
	
	private Button activateBtn;
	
	private Button backBtn;
	
	private MediaPlayer mediaPlayer;
	
	/**
	 * Clears mSync when a BUS_SYNC message arrives; other message codes are ignored.
	 */
	private Handler mBusinessHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BUS_SYNC:
				mSync=false;
				break;
			default:
				break;
			}
		}
	};
	
    /**
     * Vibration length in milliseconds, used on every successful decode that carries a bitmap.
     */
    private static final long VIBRATE_DURATION = 200L;
    
    /**
     * Receives the captured picture bytes and hands them to SavePictureTask, so decoding, cropping
     * and writing run off the main thread.
     */
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			new SavePictureTask().execute(data);
		}
	};

    /**
     * Rewinds after each play so the same prepared player can be started again for the next beep.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
    
    /**
     * The beep needs both permission and a prepared player, but the vibration runs regardless of
     * ringer mode or player state.
     */
    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on while the user aims the camera.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Must run before any HimCameraManager.get() call made in onResume and later.
		HimCameraManager.init(this);
		
		initUI();
	}
	
	private void initUI(){
		setContentView(R.layout.bt_camera_activity);
		
		SurfaceView mPreview=(SurfaceView) findViewById(R.id.bt_ca_preview);
		mHolder = mPreview.getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are required for camera preview on older Android versions and
		// ignored on newer ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		    
		mScanFinder = (ViewfinderView)findViewById(R.id.bt_ca_scan_viewfinder);
		mScanFinder.setVisibility(View.VISIBLE);
		
		mScanTip=(TextView) findViewById(R.id.bt_ca_scan_tiptext);
		// A tap here goes to onClick, which takes a picture instead of waiting for a decode.
		findViewById(R.id.qrcode).setOnClickListener(this);

		backBtn=(Button)findViewById(R.id.back_imageButton1);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
	}
	@Override
	public void onResume() {
		super.onResume();
		
        try {
        	// If the driver cannot be opened, the error dialog is shown and the preview and beep
        	// setup below are skipped.
        	HimCameraManager.get().openDriver();
        } catch (Exception e) {
        	displayFrameworkBugMessageAndExit();
            return;
        }
        
        // Does nothing if the surface is not yet created; surfaceCreated will start the preview
        // later.
        initPreviewEnv();
        
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent or vibrate mode disables the beep; the vibration still happens.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        
	}

    private void initBeepSound() {
        // The player is built once and reused across resumes; if loading the sound fails it is
        // left null, so playBeepSoundAndVibrate skips the sound.
        if (playBeep && mediaPlayer == null) {
            // 提示音在音乐音频流上播放
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }
    
	@Override
	public void onPause() {
        // The scan handler is stopped before the preview is stopped and the driver closed, then
        // nulled so initPreviewEnv creates a new one on the next resume.
        if (mScanHandler != null) {
            HimCameraManager.get().cancelFocus();
            mScanHandler.quitSynchronously();
            mScanHandler = null;
        }
        //关闭预览功能
        HimCameraManager.get().stopPreview();
        
        super.onPause();
        
        // Closed here and reopened in onResume, so the camera is held only while this activity is
        // in the foreground.
        HimCameraManager.get().closeDriver();
        
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The player is released here, not in onPause, because initBeepSound reuses it across
		// resumes.
		HimCameraManager.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}
	public ViewfinderView getScanCodeViewfinderView() {
		return mScanFinder;
	}

	public void drawScanCodeViewfinder() {
		mScanFinder.drawViewfinder();
	}
	
	public void drawAppViewfinder() {
		mAppFinder.drawViewfinder();
	}

	public Handler getScanCodeHandler() {
		return mScanHandler;
	}

	/**
	 * A null bitmap skips the beep and vibration; both paths still bind the device and close the
	 * activity.
	 */
	public void handleScanCodeDecode(Result rawResult,  Bitmap barcode) {
		if(barcode == null) {
			handleScanCodeDecodeInternally(rawResult, null);
		} else {
			playBeepSoundAndVibrate();
			handleScanCodeDecodeInternally(rawResult, barcode);
		}
	}
	
	private void initPreviewEnv() {
		if(mIsHolderCreated) {
			try {
				HimCameraManager.get().setPreviewDisplay(mHolder);
				HimCameraManager.get().setAppCodeParameters();
				HimCameraManager.get().startPreview();
			} catch (IOException e) {
				displayFrameworkBugMessageAndExit();
			}
			initHandler();
		}
	}
	
	private void initHandler() {
		HimCameraManager.get().cancelFocus();
		// A scan handler is created only while the scan viewfinder is visible, and this activity
		// then supplies the framing rectangle through calculateFramingRect.
		if(mScanFinder.getVisibility()== View.VISIBLE) {
			HimCameraManager.get().setOnCalculateFramingRectListener(this);		
			mScanHandler = new ScanCodeActivityHandler(this, null, null);
		} 
	}
	
	/**
	 * Hides the scan viewfinder and tip after stopping any scan handler; the following initHandler
	 * then creates no new scan handler because the viewfinder is gone.
	 */
	private void changeMenu() {
		HimCameraManager.get().cancelFocus();
		if(mScanFinder.getVisibility()== View.VISIBLE) {
			if (mScanHandler != null) {
				mScanHandler.quitSynchronously();
				mScanHandler = null;
			}
			mScanFinder.setVisibility(View.GONE);

			mScanTip.setVisibility(View.GONE);
		} 
		initHandler();
	}

	/**
	 * Both the positive button and cancelling the dialog go to a FinishListener for this activity,
	 * so either way of dismissing it takes the same path.
	 */
	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		String strMsg="相机故障,无法扫描";
		builder.setMessage(strMsg);
		builder.setPositiveButton("好的", new FinishListener(
				this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}
	
	private void handleScanCodeDecodeInternally(Result rawResult, Bitmap barcode) {
		// The trimmed decoded text is the value passed to public_bindDevices; the activity
		// finishes right after, so one launch binds at most one code.
		String str=rawResult.getText().trim();
		
		//用扫描到的二维码内容绑定设备
		RemoteControl.getInstance(this).public_bindDevices(str);

		//添加解码成功提示栏
		Util.showToast(this, "二维码解码成功："+str,Toast.LENGTH_SHORT);
		
		finish();
	}

	private void handleScanCodeDecodeExternally(Result rawResult, Bitmap barcode) {
		mScanFinder.drawResultBitmap(barcode);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Covers the case where onResume ran before the surface existed: the flag is set first, so
		// initPreviewEnv now goes ahead.
		mIsHolderCreated = true;
		initPreviewEnv();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsHolderCreated = false;
	}

	@Override
	public void onClick(View v) {
		// Any pending focus is cancelled before the capture is requested; the JPEG result arrives
		// in mPictureCallback.
		HimCameraManager.get().cancelFocus();
		HimCameraManager.get().takePicture(null, null, mPictureCallback);

	}
	
	class SavePictureTask extends AsyncTask<byte[], String, String> {

		@Override
		protected String doInBackground(byte[]... params) {
			
			// Uses a fixed file name, so each capture replaces the previous one, which is deleted
			// first.
			File pictureFile = new File(Util.getSDCardDir() + "QRCode/",
					"tdappcapture.jpg");

			pictureFile.getParentFile().mkdirs();

			if (pictureFile.exists()) {
				
				pictureFile.delete();
			}
			try {
				 Bitmap ori_bitmap = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);   
				 
				 int w = ori_bitmap.getWidth();       
		         int h = ori_bitmap.getHeight(); 
		         
		         Util.log("luo", "w = "+w+" h = "+h);
		         
		         Matrix matrix = new Matrix();        
		         // A positive angle turns the image clockwise, so a w x h capture becomes h x w
		         // before cropping.
		         matrix.postRotate(90);        
		         Bitmap new_bitmap = Bitmap.createBitmap(ori_bitmap, 0, 0, ori_bitmap.getWidth(), ori_bitmap.getHeight(), matrix, true);
		         ori_bitmap.recycle();
		         Rect framingRect = HimCameraManager.get().getFramingRect();
		      
		         Util.log("luo", "framingRect.left = "+framingRect.left+" framingRect.top = "+framingRect.top+" framingRect.bottom = "+framingRect.bottom+" framingRect.right = "+framingRect.right);
		         // Centre crop using the framing rectangle's size in screen pixels, for example a
		         // rotated 1200x1600 image and a 360x360 rect give offX 420 and offY 620.
		         int offX = (new_bitmap.getWidth()-framingRect.width())/2;
		         int offY = (new_bitmap.getHeight()-framingRect.height())/2;
		         ori_bitmap = Bitmap.createBitmap(new_bitmap, offX, offY, framingRect.width(), framingRect.height());
		         // createBitmap can return its source when the crop covers the whole image, so the
		         // rotated copy is recycled only if a new bitmap was made.
		         if (ori_bitmap != new_bitmap) {
		                new_bitmap.recycle();
		           }
		         new_bitmap = ori_bitmap;
		         
	             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile));   
	             // JPEG quality 80 out of 100.
	             new_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);  
	             bos.flush();
	             bos.close();
	             new_bitmap.recycle();
	           
			} catch (Exception error) {
			}
			return null;
		}
	}

	
	@Override
	public Rect calculateFramingRect(Point screenResolution) {
		Rect framingRect = null;
		if (screenResolution == null) {
			framingRect = null;
		}
		else {
			if(mScanFinder.getVisibility()== View.VISIBLE) {
				int width = screenResolution.x * 3 / 4;
				int height = screenResolution.y * 2 / 5;
				//最小值，最大值处理
				if(height < MIN_FRAME_HEIGHT) {
					height = MIN_FRAME_HEIGHT;
				} else if(height > MAX_FRAME_HEIGHT){
					height = MAX_FRAME_HEIGHT;
				}
				int leftOffset = (screenResolution.x - height) / 2;
				int topOffset = (screenResolution.y - height) / 3;
				framingRect = new Rect(leftOffset, topOffset, leftOffset + height, 
						topOffset + height);
			} else {
				// Without the scan view the frame is four fifths of the screen width by half its
				// height, centred within mAppFinder's current size.
				int width = screenResolution.x * 4 / 5;
				int height = screenResolution.y * 1 / 2;
				int leftOffset = (mAppFinder.getWidth() - width) / 2;
				int topOffset = (mAppFinder.getHeight() - height) / 2;
				framingRect = new Rect(leftOffset, topOffset, leftOffset + width, 
						topOffset + height);
			} 
		}
		return framingRect;
	}

}
