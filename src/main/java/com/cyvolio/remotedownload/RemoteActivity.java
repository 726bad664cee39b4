/*
 * Lists the downloaders bound to the account in a grid whose last cell adds a new one. Every
 * request goes through the shared RemoteControl instance, which replies asynchronously to
 * mHandler. Each request first shows the progress dialog with a status text, and every reply
 * dismisses it. The device list is reloaded on create, on a new intent, after a successful delete
 * and after any bind reply. Tapping a device logs into it and opens RemoteTaskActivity;
 * long-pressing one opens RenameDeviceActivity.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotedownload.service.DownloadEngine;
import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.util.Constant;
import com.cyvolio.remotedownload.util.Util;
import com.cyvolio.remotedownload.view.AlertDialog;
import com.cyvolio.remotedownload.vo.RemoteDevice;
import com.cyvolio.remotedownload.vo.RemoteDeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * 帐号下绑定的下载器列表：打开、删除、重命名、添加下载器以及注销
 */
public class RemoteActivity extends Activity implements OnClickListener {

	private RemoteControl remoteControl;
	private ProgressDialog mDialog;
	private GridView mGridView;
	private View mLoginTip;
	/**
	 * Current device list. It is replaced on each list reply and read by the adapter at every
	 * call, so position N, where N is its size, is always the add cell.
	 */
	private List<RemoteDevice> mDevices = new ArrayList<RemoteDevice>();
	private DeviceAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_device);
		mDialog = new ProgressDialog(this);

		remoteControl = RemoteControl.getInstance(this);
		remoteControl.setActivityHandler(mHandler);

		mLoginTip = findViewById(R.id.llLoginTip);
		((TextView) findViewById(R.id.tvShowInfo)).setText("您还没有绑定下载器");
		findViewById(R.id.btnLoginRightnow).setOnClickListener(this);
		findViewById(R.id.logoutBtn).setOnClickListener(this);

		mGridView = (GridView) findViewById(R.id.main_gridView);
		mAdapter = new DeviceAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position equal to the device count is the extra add cell: with 2 devices,
				// positions 0 and 1 log in and position 2 opens the add menu.
				if (position == mDevices.size()) {
					showAddMenu();
				} else {
					Util.showDialog(mDialog, "正在登录下载器...");
					// The outcome is handled by mHandler under case 102, which reads the device id
					// back from arg1 to name the next screen.
					remoteControl.public_login(mDevices.get(position).deviceId);
				}
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The add cell has nothing to rename, and returning false leaves the long press
				// unconsumed.
				if (position == mDevices.size()) {
					return false;
				}
				Intent intent = new Intent(RemoteActivity.this, RenameDeviceActivity.class);
				intent.putExtra("deviceId", mDevices.get(position).deviceId);
				startActivity(intent);
				return true;
			}
		});

		queryDevices();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// RemoteControl 为共享实例，回到前台时重新设置自己的 handler
		remoteControl.setActivityHandler(mHandler);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// singleTask：回到已打开的列表时重新获取下载器，答复要在 onResume 之前交给自己的 handler
		remoteControl.setActivityHandler(mHandler);
		queryDevices();
	}

	private void queryDevices() {
		Util.showDialog(mDialog, "正在获取下载器列表...");
		remoteControl.public_queryDevices();
	}

	/**
	 * Looks up the name in the current list for the task screen. It returns an empty string if the
	 * id is no longer listed, for example after a refresh removed it.
	 */
	private String deviceName(int deviceId) {
		for (RemoteDevice device : mDevices) {
			if (device.deviceId == deviceId) {
				return device.deviceName;
			}
		}
		return "";
	}

	/**
	 * Receives RemoteControl replies; the what code picks the action, and arg1 and arg2 carry ids
	 * or result codes depending on the case.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Runs before the switch, so any reply hides the progress dialog, including a code the
			// switch ignores.
			Util.dismissDialog(mDialog);
			switch (msg.what) {
			case 101:// 设备列表
				// Copies the received list into a new ArrayList so the grid keeps its own
				// instance. The cast assumes obj is a List of RemoteDevice.
				mDevices = new ArrayList<RemoteDevice>((List<RemoteDevice>) msg.obj);
				// The tip shows only when no device is bound; the add cell stays in the grid
				// either way.
				mLoginTip.setVisibility(mDevices.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				break;
			case RemoteControl.MSG_GET_DEVICE_FAILED:
				Util.showToast(RemoteActivity.this, "获取下载器列表失败", Toast.LENGTH_SHORT);
				break;
			case 102:// 远程登录
				// arg2 is the result code. 0 opens the task screen for the device in arg1, 101
				// shows the offline toast, and any other value shows a generic failure toast.
				if (msg.arg2 == 0) {
					Intent intent = new Intent(RemoteActivity.this, RemoteTaskActivity.class);
					intent.putExtra("deviceId", msg.arg1);
					intent.putExtra("deviceName", deviceName(msg.arg1));
					startActivity(intent);
				} else if (msg.arg2 == 101) {
					Util.showToast(RemoteActivity.this, "下载器已离线，登录失败", Toast.LENGTH_SHORT);
				} else {
					Util.showToast(RemoteActivity.this, "登录下载器失败", Toast.LENGTH_SHORT);
				}
				break;
			case 103:// 删除设备
				// Only success is acted on, by reloading the list so the deleted cell disappears;
				// a failed delete just hides the dialog.
				if (msg.arg2 == 0) {
					Util.showToast(RemoteActivity.this, "删除设备成功!", Toast.LENGTH_SHORT);
					queryDevices();
				}
				break;
			case 104:// 绑定设备（扫描二维码后）
				// Here arg1 holds the result, and the list is reloaded whether binding failed or
				// succeeded.
				if (msg.arg1 != 0) {
					Util.showToast(RemoteActivity.this, "绑定设备失败!", Toast.LENGTH_SHORT);
				}
				queryDevices();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Offers two ways to add a downloader, scanning a QR code or entering a key. Each choice
	 * dismisses the menu before starting its screen.
	 */
	private void showAddMenu() {
		View menuView = LayoutInflater.from(this).inflate(R.layout.menu_add_device, null);
		// The app's own builder hides the message and the button panel, because only a view is
		// set.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(menuView).create();
		dialog.setCanceledOnTouchOutside(true);
		menuView.findViewById(R.id.QRCode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(RemoteActivity.this, CameraActivity.class));
			}
		});
		menuView.findViewById(R.id.key).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(RemoteActivity.this, AddDeviceKeyActivity.class));
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLoginRightnow:
			showAddMenu();
			break;
		case R.id.logoutBtn:
			// Logout order: end the engine session, clear the login flag, remove the stored
			// password, then open login and finish so back does not reopen this list.
			DownloadEngine.getInstance(this).userLogout();
			Constant.isLogin = false;
			// 清除保存的密码，登录界面不再自动登录
			getSharedPreferences(LoginActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
					.remove(LoginActivity.PASSWORD).commit();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the outer mDevices on every call, so notifyDataSetChanged after replacing the list is
	 * all a refresh needs.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		DeviceAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// 最后一格为添加下载器
			return mDevices.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item and yields null, so callers must check before casting.
			return position < mDevices.size() ? mDevices.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled views are reused as they are. Both branches below set the icon, badge,
				// delete button and name, so nothing from an earlier cell carries over.
				convertView = inflater.inflate(R.layout.remote_device_item, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.site_icon);
			ImageView online = (ImageView) convertView.findViewById(R.id.online_icon);
			View delete = convertView.findViewById(R.id.delete_site);
			TextView name = (TextView) convertView.findViewById(R.id.device_name);
			if (position == mDevices.size()) {
				icon.setImageResource(R.drawable.add_device_normal);
				online.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
				name.setText("添加下载器");
				return convertView;
			}
			final RemoteDevice device = mDevices.get(position);
			// Box devices get one icon and every other type gets the other.
			icon.setImageResource(device.deviceType == RemoteDeviceType.DT_BOX.getValue()
					? R.drawable.icon2 : R.drawable.icon4);
			online.setVisibility(View.VISIBLE);
			online.setImageResource(device.isOnline ? R.drawable.online_icon : R.drawable.device_outline);
			delete.setVisibility(View.VISIBLE);
			// A new listener on each bind captures this cell's device, so a recycled view never
			// deletes the device it showed before. The reply arrives as case 103.
			delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.showDialog(mDialog, "正在删除设备...");
					remoteControl.public_deleteDevices(device.deviceId);
				}
			});
			name.setText(device.deviceName);
			return convertView;
		}
	}
}
