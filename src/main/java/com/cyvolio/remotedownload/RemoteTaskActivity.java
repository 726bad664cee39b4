/*
 * Shows the download tasks of a remote device in two tabs, in progress and completed, and lets the
 * user pause, resume, delete, accelerate or inspect each one. onCreate asks the RemoteControl
 * singleton for the full task list, and its replies arrive as Messages on mHander. The handler
 * clones the tasks into totalTasks, divideTaskList splits them into fenlei_List, and currentlist
 * points at the group the adapter draws. onResume registers the handler again and starts the
 * periodic refresh timer, while onPause stops it, so refreshes come only while the screen is in
 * front. Each menu action calls RemoteControl, and its result comes back to the handler as one of
 * the operation codes below.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotedownload.service.DownloadEngine;
import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.url.UrlUtil;
import com.cyvolio.remotedownload.util.Constant;
import com.cyvolio.remotedownload.util.Util;
import com.cyvolio.remotedownload.view.AlertDialog;
import com.cyvolio.remotedownload.vo.MemberInfo;
import com.cyvolio.remotedownload.vo.RemoteTask;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class RemoteTaskActivity extends Activity implements OnClickListener {

	/**
	 * Bottom popup built by MenuPop; it is replaced on every call and kept in a field so the row
	 * listeners can dismiss it.
	 */
	private PopupWindow popupWindow;
	/**
	 * Kept in a field so the OK button's listener, built before the window exists, can dismiss it.
	 */
	PopupWindow seeFilePop;
	private TextView name;
	private int deviceId = -1;
	TextView[] BGs;
	private DownloadEngine downloadEngine;
	/**
	 * Sets the size of BGs and fenlei_List. clickImage and commonImage hold exactly two entries
	 * each, so raising this also needs more images.
	 */
	int tabCount = 2;
	/**
	 * Selected tab (0 in progress, 1 completed). Periodic refreshes use it so the user stays on
	 * the same tab.
	 */
	private int currentIndex = 0;
	/**
	 * Indexed by tab number, in the same order as BGs and fenlei_List.
	 */
	private int[] clickImage = { R.drawable.remote_downing_click,
			R.drawable.remote_downed_click };
	private int[] commonImage = { R.drawable.remote_downing,
			R.drawable.remote_downed };
	private RelativeLayout no_file_toast;
	public MemberInfo memberInfo;
	ProgressDialog mDialog;
	private ListView listViews;

	RemoteTaskListAdapter mTasksAdapter;

	private RemoteControl mRemoteControl;

	/**
	 * These are the message codes this activity's handler reacts to. RemoteControl's
	 * MSG_GET_ALL_REMOTE_TASK_SUCCESS and MSG_UPADATE_REMOTE_TASKS are handled as well, for the first
	 * full list and for periodic refreshes.
	 */
	public static final int OPERATE_REMOTE_TASK_FAILED = 100;

	public static final int DELETE_REMOTE_TASK = OPERATE_REMOTE_TASK_FAILED + 1;
	public static final int RESUME_REMOTE_TASK = OPERATE_REMOTE_TASK_FAILED + 2;
	public static final int PAUSE_REMOTE_TASK = OPERATE_REMOTE_TASK_FAILED + 3;

	/**
	 * The two channel codes carry a result in arg1, where 0 means success. Task operations carry
	 * the task id in the data bundle under "taskId".
	 */
	public static final int OPEN_VIP_CHANNEL = OPERATE_REMOTE_TASK_FAILED + 4;

	public static final int OPEN_LX_CHANNEL = OPERATE_REMOTE_TASK_FAILED + 5;

	/**
	 * Every change to totalTasks, fenlei_List and currentlist happens in this handler or in click
	 * listeners, all on the thread that created the activity. The adapter therefore never sees a
	 * list change partway through.
	 */
	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each request shows mDialog, and only the reply closes it. It is dismissed for every
			// code, including silent refreshes, where it is already hidden.
			Util.dismissDialog(mDialog);
			switch (msg.what) {
			case RemoteControl.MSG_GET_ALL_REMOTE_TASK_SUCCESS:
				@SuppressWarnings("unchecked")
				List<RemoteTask> templist = (List<RemoteTask>) msg.obj;
				// totalTasks is not cleared here, because getRemoteTasks cleared it before asking.
				// A task whose clone throws is left out, and only its stack trace is printed.
				int size = templist.size();
				for (int i = 0; i < size; i++) {
					try {
						totalTasks.add(templist.get(i).clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}

				// Resets the tab highlight to the first tab to match currentlist being set to
				// fenlei_List[0] below.
				onPageSelected(0);

				// Must run before fenlei_List is read, because divideTaskList allocates a new
				// array every time.
				divideTaskList();

				currentlist = fenlei_List[0];
				if (currentlist.size() == 0) {
					no_file_toast.setVisibility(View.VISIBLE);
				} else {
					no_file_toast.setVisibility(View.INVISIBLE);
				}

				// This builds a fresh adapter for each full list. Periodic refreshes reuse the
				// existing adapter instead.
				initAdapter();
				break;
			case DELETE_REMOTE_TASK:
				// The break right after remove is required. A for-each over an ArrayList that
				// keeps going after a removal throws ConcurrentModificationException on the next
				// step. currentlist holds the same object references as totalTasks, so the same
				// task is removed from both.
				long taskId = msg.getData().getLong("taskId");
				for (RemoteTask task : totalTasks) {
					if (task.taskId == taskId) {
						totalTasks.remove(task);
						currentlist.remove(task);
						break;
					}
				}

				if (mTasksAdapter != null) {
					mTasksAdapter.notifyDataSetChanged();
				}
				break;

			case RESUME_REMOTE_TASK:
				long taskId2 = msg.getData().getLong("taskId");
				for (RemoteTask task : totalTasks) {
					if (task.taskId == taskId2) {
						// Only the state changes. The task stays in its tab group until the next
						// divideTaskList, and because groups share the objects, its row redraws
						// with the new state.
						task.taskState = RemoteTask.RUNNING;
						break;
					}
				}

				if (mTasksAdapter != null) {
					mTasksAdapter.notifyDataSetChanged();
				}
				break;

			case PAUSE_REMOTE_TASK:
				long taskId3 = msg.getData().getLong("taskId");
				for (RemoteTask task : totalTasks) {
					if (task.taskId == taskId3) {
						task.taskState = RemoteTask.PAUSED;
						break;
					}
				}

				if (mTasksAdapter != null) {
					mTasksAdapter.notifyDataSetChanged();
				}
				break;

			case OPEN_VIP_CHANNEL:
				// arg1 0 marks the task's channel open. Two specific nonzero codes each get their
				// own toast, and any other value falls through to the generic failure toast.
				if (msg.arg1 == 0) {
					Util.showToast(RemoteTaskActivity.this, "打开高速通道成功", Toast.LENGTH_LONG);
					long taskId4 = msg.getData().getLong("taskId");
					for (RemoteTask task : totalTasks) {
						if (task.taskId == taskId4) {
							task.vipChannel.isOpened = true;
							break;
						}
					}
					if (mTasksAdapter != null) {
						mTasksAdapter.notifyDataSetChanged();
					}
					break;
				} else if (msg.arg1 == 107573) {
					Util.showToast(RemoteTaskActivity.this, "已经打开了高速通道", Toast.LENGTH_LONG);
					break;
				} else if (msg.arg1 == 107572) {
					Util.showToast(RemoteTaskActivity.this, "无法打开高速通道", Toast.LENGTH_LONG);
					break;
				}
				Util.showToast(RemoteTaskActivity.this, "打开高速通道失败", Toast.LENGTH_LONG);
				break;

			case OPEN_LX_CHANNEL:
				if (msg.arg1 == 0) {
					Util.showToast(RemoteTaskActivity.this, "离线加速成功", Toast.LENGTH_LONG);

					long taskId5 = msg.getData().getLong("taskId");
					for (RemoteTask task : totalTasks) {
						if (task.taskId == taskId5) {
							// State 3 is the value getView reads to add this channel's speed, and
							// OperateTaskMenuPop treats any nonzero state as already started.
							task.liXianChannel.state = 3;
							break;
						}
					}

					if (mTasksAdapter != null) {
						mTasksAdapter.notifyDataSetChanged();
					}
					break;
				}

				Util.showToast(RemoteTaskActivity.this, "离线加速失败", Toast.LENGTH_LONG);
				break;

			case RemoteControl.MSG_UPADATE_REMOTE_TASKS:
				@SuppressWarnings("unchecked")
				List<RemoteTask> updateTasks = (List<RemoteTask>) msg.obj;

				// The list is rebuilt from scratch on each tick, so tasks that vanished on the
				// remote side also disappear here.
				totalTasks.clear();
				for (RemoteTask task : updateTasks) {
					try {
						totalTasks.add(task.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}

				divideTaskList();

				// Uses currentIndex rather than 0 so a refresh keeps the tab the user picked.
				currentlist = fenlei_List[currentIndex];

				if (currentlist.size() == 0) {
					no_file_toast.setVisibility(View.VISIBLE);
				} else {
					no_file_toast.setVisibility(View.INVISIBLE);
				}

				// The adapter is reused because getCount and getItem read currentlist directly, so
				// repointing it and notifying is enough.
				if (mTasksAdapter != null) {
					mTasksAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();

		// Registered here as well as in onCreate, so RemoteControl's replies reach this handler
		// again after the user comes back from another activity.
		mRemoteControl.setActivityHandler(mHander);

		mRemoteControl.startUpdateTaskTimer();

	}

	@Override
	protected void onPause() {
		super.onPause();

		mRemoteControl.stopUpdateTaskTimer();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remotetask);

		// deviceId defaults to -1 when the intent carries no "deviceId" extra.
		deviceId = getIntent().getIntExtra("deviceId", -1);
		name = (TextView) findViewById(R.id.textViewDetailNeighborName);
		// Without extras, the title keeps whatever text the layout gives it.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String boxName = bundle.getString("deviceName");
			name.setText(boxName);
		}

		no_file_toast = (RelativeLayout) findViewById(R.id.no_file_toast);

		downloadEngine = DownloadEngine.getInstance(this);
		// memberInfo.isVip later decides whether the acceleration rows in the task menu can be
		// tapped.
		memberInfo = downloadEngine.getMemberInfoObj();

		mDialog = new ProgressDialog(this);

		// Must exist before getRemoteTasks clears it and before any handler message adds to it.
		totalTasks = new ArrayList<RemoteTask>();
		mRemoteControl = RemoteControl.getInstance(this);
		mRemoteControl.setActivityHandler(mHander);

		// The request is sent before init(). The reply handling depends on the views, tabs and
		// adapter that init() sets up.
		getRemoteTasks();

		init();

	}

	private void getRemoteTasks() {
		// If the user is not logged in, the login screen opens. The toast shown is the same
		// no-network text used when the network is missing.
		if (Constant.isLogin) {
			totalTasks.clear();
			RemoteControl.isGettingTasks = false;

			if (Util.isNetworkAvailable(RemoteTaskActivity.this)) {
				Util.showDialog(mDialog, "正在获取远程任务列表");
				mRemoteControl.public_getAllRemoteTask();
			} else {
				Util.showToast(RemoteTaskActivity.this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);
			}
		} else {
			Util.showToast(RemoteTaskActivity.this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);
			Intent intent = new Intent();
			intent.setClass(RemoteTaskActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}

	// 按任务状态分为下载中和已完成两类
	@SuppressWarnings("unchecked")
	void divideTaskList() {
		// Each call allocates a fresh array, so every group list is a new object. Any holder of an
		// older list, such as currentlist, must be repointed afterwards, as each caller of this
		// method does.
		fenlei_List = new List[tabCount];
		for (int i = 0; i < tabCount; i++) {
			if (fenlei_List[i] != null) {
				fenlei_List[i].clear();
			} else {
				fenlei_List[i] = new ArrayList<RemoteTask>();
			}
		}
		// Split by state alone. For example, tasks in states RUNNING, SUCCESS and PAUSED give
		// group 0 = {RUNNING, PAUSED} and group 1 = {SUCCESS}.
		for (RemoteTask task : totalTasks) {
			if (task.taskState == RemoteTask.SUCCESS) {
				fenlei_List[1].add(task);
			} else {
				fenlei_List[0].add(task);
			}
		}

	}

	private void init() {
		findViewById(R.id.add_task_button).setOnClickListener(this);
		findViewById(R.id.back_imageButton1).setOnClickListener(this);

		BGs = new TextView[tabCount];
		// cursor3 is tab 0 (in progress) and cursor2 is tab 1 (completed). onClick relies on this
		// pairing.
		BGs[0] = (TextView) findViewById(R.id.cursor3);
		BGs[1] = (TextView) findViewById(R.id.cursor2);
		listViews = (ListView) findViewById(R.id.vPager);

		for (int i = 0; i < tabCount; i++) {
			BGs[i].setOnClickListener(this);
		}
		// totalTasks is normally still empty here, so this yields empty groups that tab clicks can
		// use before the first reply. currentlist stays null until then, and getCount returns 0
		// for null.
		divideTaskList();
		initAdapter();

	}

	List<RemoteTask> totalTasks; // 全部远程任务
	List<RemoteTask>[] fenlei_List;

	/**
	 * Replaces both the adapter and the item listener. A tap resolves its position against
	 * currentlist at tap time, so the listener follows tab switches.
	 */
	private void initAdapter() {
		mTasksAdapter = new RemoteTaskListAdapter(RemoteTaskActivity.this);
		listViews.setAdapter(mTasksAdapter);
		listViews.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OperateTaskMenuPop(currentlist.get(position));
			}
		});
	}

	List<RemoteTask> currentlist;

	/**
	 * Only updates currentIndex and the tab colors and backgrounds. Callers must set currentlist
	 * themselves.
	 */
	public void onPageSelected(int index) {
		currentIndex = index;
		for (int i = 0; i < tabCount; i++) {
			if (i == index) {
				BGs[i].setBackgroundResource(clickImage[i]);
				BGs[i].setTextColor(getResources().getColor(R.color.login_btn_bkg));
			} else {
				BGs[i].setBackgroundResource(commonImage[i]);
				BGs[i].setTextColor(getResources().getColor(R.color.gray));
			}
		}
	}

	/**
	 * Holds no copy of the data and reads currentlist on every call, so notifyDataSetChanged after
	 * repointing currentlist redraws the other tab.
	 */
	private class RemoteTaskListAdapter extends BaseAdapter {
		RemoteTaskHolder remoteTaskHolder = null;
		private LayoutInflater inflater;

		public RemoteTaskListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return currentlist != null ? currentlist.size() : 0;
		}

		@Override
		public RemoteTask getItem(int position) {
			// Returns null for an empty list. getView is only asked for positions below getCount,
			// so it never receives that null.
			return (currentlist != null && currentlist.size() > 0) ? currentlist.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates and binds the child views once per row and keeps them in a tag.
				// Recycled rows skip the findViewById calls.
				convertView = inflater.inflate(R.layout.my_file_local_item, null);
				remoteTaskHolder = new RemoteTaskHolder();
				remoteTaskHolder.detailName = (TextView) convertView.findViewById(R.id.textViewDetailName);
				remoteTaskHolder.detailSize = (TextView) convertView.findViewById(R.id.textViewDetailSize);
				remoteTaskHolder.firstBar = (ProgressBar) convertView.findViewById(R.id.firstbar);
				remoteTaskHolder.detailDownloadSpeed = (TextView) convertView.findViewById(R.id.remaintimeTextView);
				remoteTaskHolder.accelerateSpeed = (TextView) convertView.findViewById(R.id.accelerateSpeed);
				remoteTaskHolder.downToPhone = (Button) convertView.findViewById(R.id.download_image);
				remoteTaskHolder.bt_icon = (ImageView) convertView.findViewById(R.id.bt_icon);

				convertView.setTag(remoteTaskHolder);
			} else {
				remoteTaskHolder = (RemoteTaskHolder) convertView.getTag();
			}

			final RemoteTask temp = getItem(position);
			// Set on every bind because a recycled row would otherwise keep the listener for the
			// task it showed before.
			remoteTaskHolder.downToPhone.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					OperateTaskMenuPop(temp);
				}
			});

			// The first matching type wins, checked in the order video, mp3, apk, image, rar, with
			// anything else getting the generic icon.
			if (UrlUtil.isVideoUrl(temp.fileName)) {
				remoteTaskHolder.bt_icon.setImageResource(R.drawable.icon_movie);
			} else if (UrlUtil.isMp3Url(temp.fileName)) {
				remoteTaskHolder.bt_icon.setImageResource(R.drawable.icon_music);
			} else if (UrlUtil.isApkUrl(temp.fileName)) {
				remoteTaskHolder.bt_icon.setImageResource(R.drawable.icon_apk);
			} else if (UrlUtil.isImageUrl(temp.fileName)) {
				remoteTaskHolder.bt_icon.setImageResource(R.drawable.icon_image);
			} else if (UrlUtil.isRarUrl(temp.fileName)) {
				remoteTaskHolder.bt_icon.setImageResource(R.drawable.icon_rar);
			} else {
				remoteTaskHolder.bt_icon.setImageResource(R.drawable.icon_other);
			}

			remoteTaskHolder.detailDownloadSpeed.setVisibility(View.VISIBLE);

			// Extra speed is the sum of the active channels. For example, an open VIP channel at
			// 51200 and an offline channel in state 3 at 102400 give 153600, formatted with a
			// leading "+" and "/s". State 2 with the VIP channel closed shows a cloud-download
			// text instead.
			if (temp.vipChannel.isOpened == true || temp.liXianChannel.state == 3) {
				remoteTaskHolder.accelerateSpeed.setVisibility(View.VISIBLE);
				int accerateSpeed = 0;
				if (temp.vipChannel.isOpened == true) {
					accerateSpeed += temp.vipChannel.speed;
				}
				if (temp.liXianChannel.state == 3) {
					accerateSpeed += temp.liXianChannel.speed;
				}
				String accerateStr = "+" + Util.convertFileSize(accerateSpeed, 0) + "/s";
				remoteTaskHolder.accelerateSpeed.setText(accerateStr);
			} else if (temp.liXianChannel.state == 2
					&& temp.vipChannel.isOpened == false) {
				remoteTaskHolder.accelerateSpeed.setVisibility(View.VISIBLE);
				remoteTaskHolder.accelerateSpeed.setText("云端下载中...");
			} else {
				remoteTaskHolder.accelerateSpeed.setVisibility(View.INVISIBLE);
			}
			// progress is in hundredths of a percent: 4550 draws as 45 on the bar, and 10000 gives
			// 100, which hides the bar, speed and acceleration views.
			double percent = temp.progress / 100;
			remoteTaskHolder.firstBar.setProgress((int) percent);
			if (percent == 100) {
				remoteTaskHolder.accelerateSpeed.setVisibility(View.INVISIBLE);
				remoteTaskHolder.firstBar.setVisibility(View.INVISIBLE);
				remoteTaskHolder.detailDownloadSpeed.setVisibility(View.GONE);
			} else {
				remoteTaskHolder.firstBar.setVisibility(View.VISIBLE);
				String speed = Util.convertFileSize(temp.speed, 0) + "/s";
				remoteTaskHolder.detailDownloadSpeed.setText(speed);
			}
			// A size of zero or less shows the unknown-size text. A FAILED task replaces the size
			// text with the failure text.
			String size = Util.convertFileSize(temp.fileSize, 2);
			if (temp.fileSize <= 0) {
				size = "未知大小";
			}

			// Non-running states replace the speed text with a state label. A SUCCESS row made
			// GONE above is shown again with the completed label. RUNNING keeps the speed set
			// earlier.
			if (temp.taskState == RemoteTask.FAILED) {
				size = "失败";
				remoteTaskHolder.detailDownloadSpeed.setVisibility(View.INVISIBLE);
			} else if (temp.taskState != RemoteTask.RUNNING) {
				remoteTaskHolder.detailDownloadSpeed.setVisibility(View.VISIBLE);
				if (temp.taskState == RemoteTask.WAITING) {
					remoteTaskHolder.detailDownloadSpeed.setText("等待中...");
				} else if (temp.taskState == RemoteTask.PAUSED) {
					remoteTaskHolder.detailDownloadSpeed.setText("暂停");
				} else if (temp.taskState == RemoteTask.SUCCESS) {
					remoteTaskHolder.detailDownloadSpeed.setText("已完成");
				} else {
					remoteTaskHolder.detailDownloadSpeed.setVisibility(View.INVISIBLE);
				}
			}

			remoteTaskHolder.detailName.setText(temp.fileName);
			remoteTaskHolder.detailSize.setText(size);

			return convertView;
		}

		class RemoteTaskHolder {
			public ImageView bt_icon;
			public TextView detailName;
			public Button downToPhone;
			public ImageView detailDownloadFlag;
			public TextView detailSize;
			public TextView detailDownloadSpeed;
			public TextView accelerateSpeed;
			public ProgressBar firstBar;
		}
	}

	/**
	 * Builds a new menu dialog on every tap. A finished task (progress 10000) offers only detail
	 * and delete. Other tasks also get pause/resume and the two acceleration rows, each row set up
	 * from the task's state at the moment the menu opens.
	 */
	private void OperateTaskMenuPop(final RemoteTask task) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.menu_remotetask_operate, null, true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(menuView);
		final AlertDialog mAlertDialog = builder.create();
		mAlertDialog.setCanceledOnTouchOutside(true); //点击对话框外面任意位置可以自动取消对话框
		((TextView) menuView.findViewById(R.id.pop_txt1)).setText(task.fileName);
		if (task.progress == 10000) {
			menuView.findViewById(R.id.operate).setVisibility(View.GONE);
			menuView.findViewById(R.id.gs).setVisibility(View.GONE);
			menuView.findViewById(R.id.lx).setVisibility(View.GONE);
		} else {
			if (task.taskState == RemoteTask.RUNNING || task.taskState == RemoteTask.WAITING) {
				((TextView) menuView.findViewById(R.id.operateTxt)).setText("暂停下载");
			} else {
				((TextView) menuView.findViewById(R.id.operateTxt)).setText("继续下载");
			}
			menuView.findViewById(R.id.operate).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.operate).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlertDialog.dismiss(); //点击后隐藏对话框
					checkNetWork();
					// State is read again at tap time: RUNNING or WAITING sends a pause, and any
					// other state sends a resume. The reply arrives as PAUSE_REMOTE_TASK or
					// RESUME_REMOTE_TASK.
					if (task.taskState == RemoteTask.RUNNING || task.taskState == RemoteTask.WAITING) {
						Util.showDialog(mDialog, "正在提交暂停请求");
						mRemoteControl.public_pauseTask(task.taskId);
					} else {
						Util.showDialog(mDialog, "正在提交继续请求");
						mRemoteControl.public_resumeTask(task.taskId);
					}
				}
			});

			// Open channel: checked and not clickable. Available but closed: clickable and sends
			// the open request. Otherwise: greyed and not clickable.
			if (task.vipChannel.isOpened) {
				menuView.findViewById(R.id.gs).setClickable(false);
				((ImageView) menuView.findViewById(R.id.gscheckkbox)).setImageResource(R.drawable.op_check_click);
			} else {
				if (task.vipChannel.isAvailable) {
					menuView.findViewById(R.id.gs).setVisibility(View.VISIBLE);
					menuView.findViewById(R.id.gs).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mAlertDialog.dismiss(); //点击后隐藏对话框
							checkNetWork();
							((ImageView) menuView.findViewById(R.id.gscheckkbox)).setImageResource(R.drawable.op_check_click);
							mRemoteControl.public_openVipChannel(task.taskId);
						}
					});
				} else {
					menuView.findViewById(R.id.gs).setClickable(false);
					((ImageView) menuView.findViewById(R.id.gscheckkbox)).setImageResource(R.drawable.op_check_noclick);
					TextView txt = (TextView) menuView.findViewById(R.id.gsTxt);
					txt.setTextColor(getResources().getColor(R.color.gray));
				}
			}

			// Only state 0 offers to start offline acceleration. Any other state shows the row as
			// checked and not clickable.
			if (task.liXianChannel.state == 0) {
				menuView.findViewById(R.id.lx).setVisibility(View.VISIBLE);
				menuView.findViewById(R.id.lx).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mAlertDialog.dismiss(); //点击后隐藏对话框
						checkNetWork();
						((ImageView) menuView.findViewById(R.id.lxcheckkbox)).setImageResource(R.drawable.op_check_click);
						mRemoteControl.public_openLxChannel(task.taskId);
					}
				});
			} else {
				menuView.findViewById(R.id.lx).setClickable(false);
				((ImageView) menuView.findViewById(R.id.lxcheckkbox)).setImageResource(R.drawable.op_check_click);
			}

			// Runs after the listeners above on purpose. setOnClickListener makes a view clickable
			// again, so this greying must come last to win for waiting tasks and non-VIP members.
			if (task.taskState == RemoteTask.WAITING || memberInfo.isVip == false) {
				menuView.findViewById(R.id.gs).setClickable(false);
				((ImageView) menuView.findViewById(R.id.gscheckkbox)).setImageResource(R.drawable.op_check_noclick);
				TextView txt = (TextView) menuView.findViewById(R.id.gsTxt);
				txt.setTextColor(getResources().getColor(R.color.gray));
				menuView.findViewById(R.id.lx).setClickable(false);
				((ImageView) menuView.findViewById(R.id.lxcheckkbox)).setImageResource(R.drawable.op_check_noclick);
				TextView txt1 = (TextView) menuView.findViewById(R.id.lxTxt);
				txt1.setTextColor(getResources().getColor(R.color.gray));

			}

		}

		// Detail and delete are wired for every task, finished or not.
		menuView.findViewById(R.id.detail).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss(); //点击后隐藏对话框
				seeFileDetail(task);
			}
		});

		menuView.findViewById(R.id.delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss(); //点击后隐藏对话框
				showDialog(task);
			}
		});

		mAlertDialog.show(); // 显示弹出对话框
	}

	/**
	 * When no network is found, shows a toast and opens the login screen. It returns nothing to
	 * its caller.
	 */
	private void checkNetWork() {
		if (!Util.isNetworkAvailable(RemoteTaskActivity.this)) {
			Util.showToast(RemoteTaskActivity.this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);
			Intent intent = new Intent();
			intent.setClass(RemoteTaskActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Bottom-anchored popup offering pause/resume, detail and delete. Rows 4 and 5 are hidden, and
	 * the pause/resume row is hidden for finished tasks. The network check happens before any
	 * request is sent.
	 */
	private void MenuPop(final RemoteTask task) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.menu_pop1, null, true);

		if (task.progress == 10000) {
			menuView.findViewById(R.id.menu_pop1).setVisibility(View.GONE);
		} else {
			if (task.taskState == RemoteTask.RUNNING
					|| task.taskState == RemoteTask.WAITING) {
				((ImageView) menuView.findViewById(R.id.pop_img1))
						.setImageResource(R.drawable.new_stop);
				((TextView) menuView.findViewById(R.id.pop_txt1)).setText("暂停下载");
			} else {
				((ImageView) menuView.findViewById(R.id.pop_img1))
						.setImageResource(R.drawable.icon1);
				((TextView) menuView.findViewById(R.id.pop_txt1)).setText("继续下载");
			}
			menuView.findViewById(R.id.menu_pop1).setVisibility(View.VISIBLE);
			menuView.findViewById(R.id.menu_pop1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
							if (!Util.isNetworkAvailable(RemoteTaskActivity.this)) {
								Util.showToast(RemoteTaskActivity.this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);

								Intent intent = new Intent();
								intent.setClass(RemoteTaskActivity.this, LoginActivity.class);
								startActivity(intent);
							} else {
								if (task.taskState == RemoteTask.RUNNING || task.taskState == RemoteTask.WAITING) {
									Util.showDialog(mDialog, "正在提交暂停请求");
									mRemoteControl.public_pauseTask(task.taskId);
								} else {
									Util.showDialog(mDialog, "正在提交继续请求");
									mRemoteControl.public_resumeTask(task.taskId);
								}
							}
						}
					});

		}

		((TextView) menuView.findViewById(R.id.pop_txt2))
				.setText(R.string.see_details);
		((ImageView) menuView.findViewById(R.id.pop_img2))
				.setImageResource(R.drawable.icon5);
		menuView.findViewById(R.id.menu_pop2).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						seeFileDetail(task);
					}
				});

		((ImageView) menuView.findViewById(R.id.pop_img3))
				.setImageResource(R.drawable.icon3);
		((TextView) menuView.findViewById(R.id.pop_txt3))
				.setText(R.string.delete);
		menuView.findViewById(R.id.menu_pop3).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						showDialog(task);

					}
				});
		menuView.findViewById(R.id.menu_pop4).setVisibility(View.GONE);
		menuView.findViewById(R.id.menu_pop5).setVisibility(View.GONE);
		popupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the window and the back key dismiss
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.showAtLocation((View) findViewById(R.id.fatherRelative),
				Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		popupWindow.update();
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * Downloaded size is fileSize * progress / 10000. For example, 209715200 bytes at progress
	 * 2500 gives 52428800 bytes, a quarter of the file. The window is 400 pixels wide and centred
	 * on the screen.
	 */
	protected void seeFileDetail(RemoteTask task) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.file_details, null, true);
		((TextView) menuView.findViewById(R.id.file_name)).setText(task.fileName);
		((TextView) menuView.findViewById(R.id.file_size)).setText(Util.convertFileSize(task.fileSize, 2));
		((TextView) menuView.findViewById(R.id.down_size)).setText(Util.convertFileSize(task.fileSize * task.progress / 10000, 2));
		((RelativeLayout) menuView.findViewById(R.id.relativeLayout2)).setVisibility(View.GONE);

		menuView.findViewById(R.id.button1_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				seeFilePop.dismiss();
			}
		});
		seeFilePop = new PopupWindow(menuView, 400, LayoutParams.WRAP_CONTENT, true);
		seeFilePop.setAnimationStyle(R.style.seeFileDetail);
		seeFilePop.setOutsideTouchable(true);
		seeFilePop.setBackgroundDrawable(new BitmapDrawable());
		seeFilePop.showAtLocation((View) findViewById(R.id.fatherRelative), Gravity.CENTER, 0, 0);
		seeFilePop.update();
		seeFilePop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * The back button sends a logout before returning to RemoteActivity. The add button opens
	 * AddNewTaskActivity.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_imageButton1:
			Util.showDialog(mDialog, "正在退出");
			mRemoteControl.public_loginout();

			Intent intent1 = new Intent(this, RemoteActivity.class);
			startActivity(intent1);
			break;

		case R.id.add_task_button:
			Intent intent = new Intent();
			intent.setClass(RemoteTaskActivity.this, AddNewTaskActivity.class);
			startActivity(intent);
			break;

		case R.id.cursor3:

			// The tab buttons switch which grouped list the adapter shows. fenlei_List and
			// mTasksAdapter are set by init() and built again for each full list.
			currentlist = fenlei_List[0];
			if (currentlist.size() == 0) {
				no_file_toast.setVisibility(View.VISIBLE);
			} else {
				no_file_toast.setVisibility(View.INVISIBLE);
			}
			mTasksAdapter.notifyDataSetChanged();
			onPageSelected(0);
			break;
		// Same steps as the first tab, applied to the completed group.
		case R.id.cursor2:

			currentlist = fenlei_List[1];
			if (currentlist.size() == 0) {
				no_file_toast.setVisibility(View.VISIBLE);
			} else {
				no_file_toast.setVisibility(View.INVISIBLE);
			}
			mTasksAdapter.notifyDataSetChanged();
			onPageSelected(1);
			break;

		default:
			break;
		}

	}

	/**
	 * Overloads Activity.showDialog(int) with a task parameter. Only the positive button sends the
	 * delete request, with false as its second argument, and the reply arrives as
	 * DELETE_REMOTE_TASK.
	 */
	public void showDialog(final RemoteTask task) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage("确定要删除任务吗？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (Util.isNetworkAvailable(RemoteTaskActivity.this)) {
					Util.showDialog(mDialog, "正在提交删除请求");
					mRemoteControl.public_destroyTask(task.taskId, false);
				} else {
					Util.showToast(RemoteTaskActivity.this, "没有网络，请检查网络连接", Toast.LENGTH_LONG);
					Intent intent = new Intent();
					intent.setClass(RemoteTaskActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		android.app.AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * On the back key's down event, sends a logout before the default handling closes the
	 * activity. Other keys go straight to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mRemoteControl.public_loginout();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
