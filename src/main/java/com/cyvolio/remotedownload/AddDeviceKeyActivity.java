/*
 * Takes a device activation key typed by the user, checks it locally and asks the shared
 * RemoteControl to bind the device. The Handler is registered with RemoteControl in onCreate and
 * again in onResume, so the bind reply arrives in handleMessage. That handler closes the progress
 * dialog and then either opens RemoteActivity or shows the error tip. The dialog is opened just
 * before the request is sent, so that the reply can close it.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.util.Util;

/**
 * 添加设备
 */
public class AddDeviceKeyActivity extends Activity implements OnClickListener {

	public static final int ADD_TASK_SUCCESS = 10000;
	private RemoteControl remoteControl;
	private Button activateBtn;
	private ProgressDialog mDialog;
	private EditText keyText;
	private TextView errorTip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// RemoteControl is obtained through getInstance and shared; setting the handler routes its
		// replies to this screen until another screen sets its own.
		remoteControl = RemoteControl.getInstance(AddDeviceKeyActivity.this);
		remoteControl.setActivityHandler(mHander);
		setContentView(R.layout.add_device_key);
		errorTip = (TextView) findViewById(R.id.errorTip);
		mDialog = new ProgressDialog(AddDeviceKeyActivity.this);

		findViewById(R.id.back_imageButton1).setOnClickListener(this);

		activateBtn = (Button) findViewById(R.id.addLocal_btn2);
		activateBtn.setOnClickListener(new ActivateListener());

		keyText = (EditText) findViewById(R.id.urlval);
		findViewById(R.id.deleteUrl).setOnClickListener(this);
	}

	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every incoming message ends the wait, so the dialog is closed before msg.what is
			// examined, even for codes the switch ignores.
			Util.dismissDialog(mDialog);
			switch (msg.what) {
			case 104: {// 绑定设备

				// An arg1 of 0 means the bind worked; any other value keeps the user here with the
				// error tip shown, so they can retry.
				if (msg.arg1 == 0) {
					errorTip.setVisibility(View.INVISIBLE);

					Util.showToast(AddDeviceKeyActivity.this, "绑定设备成功!",
							Toast.LENGTH_LONG);
					
					Intent intent = new Intent(AddDeviceKeyActivity.this,
							RemoteActivity.class);
					startActivity(intent);
					// Finishing removes the key screen from the back stack, so going back from
					// RemoteActivity does not return here.
					finish();
				} else {
					errorTip.setVisibility(View.VISIBLE);

					Util.showToast(AddDeviceKeyActivity.this, "绑定设备失败!",
							Toast.LENGTH_LONG);
				}
				break;

			}
			}
		}
	};

	private class ActivateListener implements OnClickListener {
		// 取出输入框内容
		@Override
		public void onClick(View v) {
			String key = keyText.getText().toString();
			if (key == null || key.trim().equals("")) {
				Util.showToast(AddDeviceKeyActivity.this, "请输入激活码",
						Toast.LENGTH_SHORT);
				return;
			}
			// Validation uses the trimmed text, so " 123456 " passes as six characters.
			boolean isValid = isKeyValid(key.trim());
			if (!isValid) {
				Util.showToast(AddDeviceKeyActivity.this, "激活码不合法，请重新输入",
						Toast.LENGTH_SHORT);
			} else {

				if (Util.isNetworkAvailable(AddDeviceKeyActivity.this)) {

					Util.showDialog(mDialog, "正在激活设备...");
					// The key was checked trimmed, and is sent trimmed.
					key = key.trim();
					remoteControl.public_bindDevices(key);

				} else {
					Util.showToast(AddDeviceKeyActivity.this, "没有网络，请检查网络连接",
							Toast.LENGTH_LONG);
					 // With no network, the login screen is opened after the toast, and this
					 // activity stays underneath it.
					 Intent intent = new Intent();
					 intent.setClass(AddDeviceKeyActivity.this, LoginActivity.class);
					 AddDeviceKeyActivity.this.startActivity(intent);
				}
			}

		}
	}

	/**
	 * Accepts any string of exactly six characters without checking its content, so "abc12!"
	 * passes and "12345" fails. The caller passes the trimmed key.
	 */
	public boolean isKeyValid(String key) {
		if (key.length() == 6) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageButton1: {
			InputMethodManager imInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The field is focused so that its window token can be given to
			// hideSoftInputFromWindow before the screen closes.
			keyText.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(
					keyText.getWindowToken(), 0);
			finish();
			break;
		}
		case R.id.deleteUrl:
			if (keyText != null) {
				keyText.setText("");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyText.requestFocus();
		imInputMethodManager.hideSoftInputFromWindow(keyText.getWindowToken(),
				0);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (remoteControl != null) {
			// Takes the shared RemoteControl handler back on return, since another activity may
			// have replaced it while this one was paused.
			remoteControl.setActivityHandler(mHander);
		}

	}
}
