/*
 * Lets the user rename the remote device named by the deviceId intent extra, through the shared
 * RemoteControl. The rename button checks the text and the network, shows a progress dialog and
 * sends the request. The result comes back as a message to mHander, which this activity registers
 * with RemoteControl on creation and on each resume. Success opens RemoteActivity and closes this
 * screen; failure keeps it open with a toast. The ignore button and text close the screen, and the
 * soft keyboard is hidden whenever the screen pauses.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.util.Util;

public class RenameDeviceActivity extends Activity implements android.view.View.OnClickListener{
	
	public static final int ADD_TASK_SUCCESS = 10000;
	
	private EditText nameText;
	private TextView ignoreTxt;
	
	private Button renameBtn;
	private Button ignoreBtn;
	
	private ProgressDialog mDialog;
	private RemoteControl remoteControl;
	private int deviceId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to -1 when the extra is missing, and is passed unchanged to the rename request.
		deviceId = getIntent().getIntExtra("deviceId", -1);
		setContentView(R.layout.device_rename);
		
		remoteControl = RemoteControl.getInstance(this);
		remoteControl.setActivityHandler(mHander);
		
		mDialog = new ProgressDialog(this);
		
		// A view keeps only its latest click listener, so both listeners set here are replaced
		// below by ones that call finish.
		findViewById(R.id.ignoreBtn).setOnClickListener(this);
		findViewById(R.id.ignoreTxt).setOnClickListener(this);
		
		renameBtn = (Button) findViewById(R.id.addLocal_btn2);
		ignoreBtn = (Button) findViewById(R.id.ignoreBtn);
		
		renameBtn.setOnClickListener(new RenameListener());
		
		ignoreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ignoreTxt = (TextView) findViewById(R.id.ignoreTxt);
		ignoreTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		nameText = (EditText) findViewById(R.id.urlval);
		// Clear button for the name field, handled by the deleteUrl case of onClick.
		findViewById(R.id.deleteUrl).setOnClickListener(this);
	}
	
	/**
	 * 设备重命名监听事件
	 */
	private class RenameListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			String newName = nameText.getText().toString();
			// A blank or spaces-only name is rejected before any network check; a name such as "
			// box " is trimmed and sent as "box".
			if (newName == null || newName.trim().equals("")) {
				Util.showToast(RenameDeviceActivity.this, "请输入名字", Toast.LENGTH_SHORT);
			} else {
				if(Util.isNetworkAvailable(RenameDeviceActivity.this)){
					Util.showDialog(mDialog, "正在重命名设备...");
					newName = newName.trim();
					// 设备重命名
					remoteControl.public_renameDevices(deviceId, newName);
				}else{
					Util.showToast(RenameDeviceActivity.this, "无网络连接，重命名失败！", Toast.LENGTH_SHORT);
					
					// Without a network, the login screen is started on top, while this activity
					// stays in the back stack.
					Intent intent = new Intent();
		    		intent.setClass(RenameDeviceActivity.this, LoginActivity.class);
		    		RenameDeviceActivity.this.startActivity(intent);
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers again on each resume, so RemoteControl is handed this activity's handler
		// whenever the screen comes back to the front.
		if(remoteControl!=null) {
			remoteControl.setActivityHandler(mHander);
		}
	}
	
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_imageButton1:
			// Hides the soft keyboard for the name field before closing.
			InputMethodManager imInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			nameText.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
			finish();
			break;
		case R.id.deleteUrl:
			if (nameText != null) {
				nameText.setText("");
			}
			break;
		default:
			break;
		}
	}
	
	private Handler mHander = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			// The dialog is dismissed for every message, including codes other than 105.
			Util.dismissDialog(mDialog);
			
			switch(msg.what){
			case 105:
				
				// An arg1 of 0 counts as success; any other value is shown as failure.
				if(msg.arg1 == 0){
					
					Util.showToast(RenameDeviceActivity.this, "重命名设备成功!", Toast.LENGTH_LONG);
					
					// Success opens RemoteActivity and finishes this screen, so pressing back does
					// not return to the rename form.
					Intent intent = new Intent(RenameDeviceActivity.this,RemoteActivity.class);
					RenameDeviceActivity.this.startActivity(intent);
					RenameDeviceActivity.this.finish();
				}else{
					
					Util.showToast(RenameDeviceActivity.this, "重命名设备失败!", Toast.LENGTH_LONG);
				}
				
				break;
			default:
					
			}
		}
	};
	  
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard whenever the screen leaves the foreground.
		InputMethodManager imInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		nameText.requestFocus();
		imInputMethodManager.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
	}
}
