/*
 * Lets the user enter a download URL and submits it as a remote task through the shared
 * RemoteControl. RemoteControl is fetched only while Constant.isLogin is true, in onCreate and
 * again in onResume, where this activity's Handler is registered so that replies come back here.
 * Submitting runs an empty check, Util.isUrlValid, a network check and a login check in that
 * order. Only when all of them pass is the progress dialog shown and public_addTask called. The
 * Handler then clears the field on success, or turns the failure code in arg1 into a toast.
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
import android.widget.Toast;

import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.util.Constant;
import com.cyvolio.remotedownload.util.Util;

public class AddDownloadTaskActivity extends Activity implements OnClickListener {

	public static final int ADD_TASK_SUCCESS = 10000;
	public static final int ADD_TASK_FAILED = 10001;

	private RemoteControl mRemoteControl;
	private Button addLocalBtn2;
	private ProgressDialog mDialog;
	private EditText urlText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_download_task);



		mDialog = new ProgressDialog(AddDownloadTaskActivity.this);


		findViewById(R.id.back_imageButton1).setOnClickListener(this);

		addLocalBtn2 = (Button) findViewById(R.id.addLocal_btn2);
		addLocalBtn2.setOnClickListener(new AddLocalListener());

		// The remote control is obtained only when logged in, here or at a later resume. Until
		// then it stays null and onResume and the add action skip it.
		if (Constant.isLogin){
			mRemoteControl = RemoteControl.getInstance(AddDownloadTaskActivity.this);

		}
		

		addLocalBtn2.setVisibility(View.VISIBLE);

		urlText = (EditText) findViewById(R.id.urlval);
		findViewById(R.id.deleteUrl).setOnClickListener(this);
	}

	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// On success the input is cleared so the same URL is not sent twice by accident, and
			// the dialog opened by the add action is closed.
			case ADD_TASK_SUCCESS: {
				urlText.setText("");
				Util.dismissDialog(mDialog);
				break;
			}
			case ADD_TASK_FAILED: {
				Util.dismissDialog(mDialog);
				// arg1 carries the failure code. Each known code picks its own toast text, and any
				// other value falls through to the generic failure message.
				if (msg.arg1 == 102409) {
					Util.showToast(AddDownloadTaskActivity.this,
							"创建任务提交失败,离线空间已存在此文件", Toast.LENGTH_SHORT);
				} else if (msg.arg1 == 101) {
					Util.showToast(AddDownloadTaskActivity.this,
							"受控端已下线，创建任务提交失败", Toast.LENGTH_SHORT);
				} else if (msg.arg1 == 201) {
					Util.showToast(AddDownloadTaskActivity.this,
							"创建任务提交失败，url不正确", Toast.LENGTH_SHORT);
				} else if (msg.arg1 == 202) {
					Util.showToast(AddDownloadTaskActivity.this,
							"创建任务提交失败，任务已存在", Toast.LENGTH_SHORT);
				} else if (msg.arg1 == 204) {
					Util.showToast(AddDownloadTaskActivity.this,
							"创建任务提交失败，磁盘空间不足", Toast.LENGTH_SHORT);
				} else {
					Util.showToast(AddDownloadTaskActivity.this, "创建任务提交失败",
							Toast.LENGTH_SHORT);
				}

				break;
			}
			}
		};

	};

	@Override
	public void onResume() {
		super.onResume();
		// Fetching again on every resume picks up a login made while this screen was in the
		// background, for example after the add action sent the user to LoginActivity.
		if (Constant.isLogin)
			mRemoteControl = RemoteControl.getInstance(AddDownloadTaskActivity.this);
		// While logged out no handler is registered, so replies go to whichever handler
		// RemoteControl held before.
		if (mRemoteControl != null)
			mRemoteControl.setActivityHandler(mHander);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageButton1: {
			InputMethodManager imInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			urlText.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(
					urlText.getWindowToken(), 0);
			finish();
			break;
		}
		case R.id.deleteUrl:
			if (urlText != null) {
				urlText.setText("");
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
		// The field is focused so its window token is valid for hiding the keyboard whenever the
		// screen leaves the foreground.
		urlText.requestFocus();
		imInputMethodManager.hideSoftInputFromWindow(urlText.getWindowToken(),
				0);
	}

	private class AddLocalListener implements OnClickListener {
		// 取出输入框内容
		@Override
		public void onClick(View v) {
			String url = urlText.getText().toString();
			if (url == null || url.trim().equals("")) {
				Util.showToast(AddDownloadTaskActivity.this, "请输入下载URL",
						Toast.LENGTH_SHORT);
				return;
			}
			// The untrimmed text is validated, while the trimmed text is what gets sent.
			boolean isValid = Util.isUrlValid(url);
			if (!isValid) {
				Util.showToast(AddDownloadTaskActivity.this, "URL不合法，请重新输入",
						Toast.LENGTH_SHORT);
			} else {

				if (Util.isNetworkAvailable(AddDownloadTaskActivity.this)) {
					if (Constant.isLogin) {
						Util.showDialog(mDialog, "正在添加远程任务");
						url = url.trim();
						if (mRemoteControl != null) {
							mRemoteControl.public_addTask(url, "");
						}
					} else {
						Util.showToast(AddDownloadTaskActivity.this,
								"您已经掉线,请重新登录", Toast.LENGTH_SHORT);
						// The login screen opens on top of this one; when the user comes back
						// logged in, onResume fetches RemoteControl.
						Intent intent = new Intent();
						intent.setClass(AddDownloadTaskActivity.this,
								LoginActivity.class);
						AddDownloadTaskActivity.this.startActivity(intent);
					}

				} else {
					Util.showToast(AddDownloadTaskActivity.this,
							"无网络连接，创建任务失败！", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
