/*
 * Lists the user's offline-space tasks and offers actions on each one. On create it gives mHandler
 * to the DownloadEngine and asks for all offline tasks; the reply arrives as
 * UPDATE_ALL_OFFLINE_TASK, which swaps in the new list and refreshes the adapter. Tapping a row or
 * its download button opens a menu built by MenuPop. For a finished task the menu can send the
 * file to the remote downloader through RemoteControl, and it always offers a details popup.
 * Add-task results return to mHandler, which is re-registered with RemoteControl on every resume,
 * and close the progress dialog.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotedownload.service.DownloadEngine;
import com.cyvolio.remotedownload.service.RemoteControl;
import com.cyvolio.remotedownload.url.UrlUtil;
import com.cyvolio.remotedownload.util.Constant;
import com.cyvolio.remotedownload.util.Util;
import com.cyvolio.remotedownload.view.AlertDialog;
import com.cyvolio.remotedownload.vo.TaskInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线空间
 *
 */
public class MyFileLiXianActivity extends Activity {
	protected ListView mListViewNeighborDetail;
	/**
	 * Replaced wholesale by mHandler; the adapter reads this field on every call, so the new list
	 * shows after notifyDataSetChanged.
	 */
	private List<TaskInfo> lixianListData;
	private MyFileLixianAdapter liXianAdapter=null;
	private Button backBtn;
	PopupWindow popupWindow;
	PopupWindow seeFilePop;
	private ProgressDialog mDialog;
	private DownloadEngine downloadEngine;
	int selectIndex = 0;
    
	/**
	 * RemoteControl is obtained only when logged in. Without it, the add-to-downloader action
	 * sends nothing.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neighbor_detail_list);
        mDialog = new ProgressDialog(MyFileLiXianActivity.this);
        mListViewNeighborDetail =(ListView) findViewById(R.id.list);
        if(Constant.isLogin){
        	mRemoteControl = RemoteControl.getInstance(this);
        }
        // Starts empty, so the list shows no rows until the engine replies.
        lixianListData=new ArrayList<TaskInfo>();
        liXianAdapter=new MyFileLixianAdapter(this);
        mListViewNeighborDetail.setAdapter(liXianAdapter);
        mListViewNeighborDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the list currently held in lixianListData.
				MenuPop(lixianListData.get(position));
			}
		});
        downloadEngine = DownloadEngine.getInstance(this);
        // The handler is set before the request so the reply reaches this screen.
        downloadEngine.setOfflineHandler(mHandler);
        downloadEngine.getAllLxTasks();
        backBtn = (Button) findViewById(R.id.back_imageButton1);
        backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyFileLiXianActivity.this.finish();
			}
		});
        
    }
    
    protected void seeFileDetail(TaskInfo task) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(
				R.layout.file_details,
				null, true);
		((TextView)menuView.findViewById(R.id.file_name)).setText(task.fileName);
		((TextView)menuView.findViewById(R.id.file_size)).setText(Util.convertFileSize(task.fileSize, 2));
		((TextView)menuView.findViewById(R.id.down_size)).setText(Util.convertFileSize(task.downloadedSize, 2));
		((RelativeLayout)menuView.findViewById(R.id.relativeLayout2)).setVisibility(View.GONE);
		menuView.findViewById(R.id.button1_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				seeFilePop.dismiss();
			}
		});
		// Fixed width of 400 pixels; focusable so it takes touches while shown.
		seeFilePop = new PopupWindow(menuView,400, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		
		seeFilePop.setAnimationStyle(R.style.seeFileDetail);
		seeFilePop.setOutsideTouchable(true);
		// PopupWindow needs a background drawable for outside touches to dismiss it.
		seeFilePop.setBackgroundDrawable(new BitmapDrawable());
		// Centered over father_layout, the anchor view from the layout.
		seeFilePop.showAtLocation((View) findViewById(R.id.father_layout), Gravity.CENTER,0 ,0 );
		seeFilePop.update();
		seeFilePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
			}
		});
    }
    
	private void MenuPop(final TaskInfo task) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.menu_pop,
				null, true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(menuView);
		final AlertDialog mAlertDialog = builder.create();
		mAlertDialog.setCanceledOnTouchOutside(true);
		((TextView) menuView.findViewById(R.id.pop_txt1)).setText("添加到下载器");
		// progress is in units of 1/10000, so 10000 means complete; for unfinished tasks the add
		// entry is hidden.
		if (task.progress == 10000) {
			((ImageView) menuView.findViewById(R.id.pop_img1))
					.setImageResource(R.drawable.icon_tolocal);
			menuView.findViewById(R.id.menu_pop1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mAlertDialog.dismiss();
							String url = task.url;
							String name = task.fileName;
							Log.d("url123=", url);
							// mRemoteControl is null when not logged in at create time; then the
							// tap only closes the menu.
							if(mRemoteControl != null){
								// mHandler dismisses this dialog when the add result arrives as
								// ADD_TASK_SUCCESS or ADD_TASK_FAILED.
								Util.showDialog(MyFileLiXianActivity.this.mDialog, "正在添加远程任务");
								mRemoteControl.public_addTask(url, name);
							}
						}
					});
		} else {
			menuView.findViewById(R.id.menu_pop1).setVisibility(View.GONE);
		}
		// 查看详情
		((TextView) menuView.findViewById(R.id.pop_txt5)).setText(R.string.see_details);
		((ImageView) menuView.findViewById(R.id.pop_img5)).setImageResource(R.drawable.icon_detail);
		menuView.findViewById(R.id.menu_pop5).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mAlertDialog.dismiss();
						seeFileDetail(task);
					}
				});
		mAlertDialog.show();
	}
	
    class MyFileLixianAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public MyFileLixianAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return lixianListData.size();
		}
		
		@Override
		public TaskInfo getItem(int index) {
			return lixianListData.get(index);
		}
		
		@Override
		public long getItemId(int index) {
			// The row id is simply its position.
			return index;
		}
		
		class MyFileLixianHolder {
			public TextView detailName;
			public TextView detailSize;
			public TextView remainTime;
			public Button downToPhone;
			public ImageView bt_image;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyFileLixianHolder holder = null;
			// Rows are recycled; the holder stored in the view tag saves repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.my_file_lixian_item, null);
				holder = new MyFileLixianHolder();
				holder.detailName = (TextView) convertView.findViewById(R.id.textViewDetailName);
				holder.detailSize = (TextView) convertView.findViewById(R.id.textViewDetailSize);
				holder.downToPhone = (Button) convertView.findViewById(R.id.download_image);
				holder.bt_image = (ImageView) convertView.findViewById(R.id.bt_icon);
				holder.remainTime = (TextView) convertView.findViewById(R.id.remaintimeTextView);
				convertView.setTag(holder);
			} else {
				holder = (MyFileLixianHolder) convertView.getTag();
			}
			final TaskInfo temp = getItem(position);
			// The listener is set again on every bind so a recycled row acts on its current task.
			holder.downToPhone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MenuPop(temp);
				}
			});
			holder.detailName.setText(temp.fileName);
			holder.remainTime.setVisibility(View.VISIBLE);
			DecimalFormat df1 = new DecimalFormat("##.##%");  
			// Example: progress 4567 → 0.4567 → "45.67%", since the percent pattern multiplies by
			// 100. Exactly 10000 gives 1.0, and the remaining live days are shown instead.
			double fraction = temp.progress/10000.0;
			if(fraction==1){
				holder.remainTime.setText("剩余"+temp.liveTime+"天");
			}else{
				holder.remainTime.setText(df1.format(fraction));
			}
			// taskType 5 shows a folder icon and a file count and hides the download button;
			// tapping the row still opens the menu.
			if(temp.taskType ==5){
				holder.bt_image.setImageResource(R.drawable.icon_bt_folder);
				holder.detailSize.setText(temp.btTotalFileNum+ "个文件");
				holder.downToPhone.setVisibility(View.GONE);
			} else {
				holder.downToPhone.setVisibility(View.VISIBLE);
				// Checks run in order on the file name and the first match picks the icon; the
				// size text is the same in every branch.
				if (UrlUtil.isVideoUrl(temp.fileName)){
					holder.bt_image.setImageResource(R.drawable.icon_movie);
					holder.detailSize.setText(Util.convertFileSize(temp.fileSize , 2));
				}else if(UrlUtil.isApkUrl(temp.fileName)){
					holder.bt_image.setImageResource(R.drawable.icon_apk);
					holder.detailSize.setText(Util.convertFileSize(temp.fileSize , 2));
				}else if(UrlUtil.isMp3Url(temp.fileName)){
					holder.bt_image.setImageResource(R.drawable.icon_music);
					holder.detailSize.setText(Util.convertFileSize(temp.fileSize , 2));
				}else if(UrlUtil.isImageUrl(temp.fileName)){
					holder.bt_image.setImageResource(R.drawable.icon_image);
					holder.detailSize.setText(Util.convertFileSize(temp.fileSize , 2));
				}else if(UrlUtil.isRarUrl(temp.fileName)){
					holder.bt_image.setImageResource(R.drawable.icon_rar);
					holder.detailSize.setText(Util.convertFileSize(temp.fileSize , 2));
				}else{
					holder.bt_image.setImageResource(R.drawable.icon_other);
					holder.detailSize.setText(Util.convertFileSize(temp.fileSize , 2));
				}
			}
			return convertView;
		}
    }
 	public static final int UPDATE_ALL_OFFLINE_TASK = 1001;
 	private RemoteControl mRemoteControl;
 	/**
 	 * UPDATE_ALL_OFFLINE_TASK replaces the task list. ADD_TASK_SUCCESS marks a task added
 	 * successfully. ADD_TASK_FAILED marks a failure, and arg1 selects the toast text. Unknown arg1
 	 * values fall back to a generic failure message.
 	 */
 	public Handler mHandler = new Handler() {
 		@SuppressWarnings({ "unchecked", "deprecation" })
 		@Override
 		public void handleMessage(Message msg) {
 			switch (msg.what) {
 			// The old list is emptied, then the field takes the list carried in msg.obj.
 			case UPDATE_ALL_OFFLINE_TASK: {
 				if (lixianListData != null) {
 					lixianListData.clear();
 		        }
 				lixianListData = (List<TaskInfo>) msg.obj;
 				liXianAdapter.notifyDataSetChanged();
 				break;
 			}
 			case AddDownloadTaskActivity.ADD_TASK_SUCCESS:{
 				Util.dismissDialog(mDialog);
 				break;
 			}
 			case AddDownloadTaskActivity.ADD_TASK_FAILED:{
 				Util.dismissDialog(mDialog);
 				// Example: arg1 202 gives the task-already-exists toast; any value not listed here
 				// gives the plain failure toast.
 				if(msg.arg1==102409){
 					Util.showToast(MyFileLiXianActivity.this, "创建任务提交失败,离线空间已存在此文件", Toast.LENGTH_SHORT);
 				}else if(msg.arg1 == 101){
 					Util.showToast(MyFileLiXianActivity.this, "受控端已下线，创建任务提交失败", Toast.LENGTH_SHORT);
 				}else if(msg.arg1==201){
 					Util.showToast(MyFileLiXianActivity.this, "创建任务提交失败，url不正确", Toast.LENGTH_SHORT);
 				}else if(msg.arg1==202){
 					Util.showToast(MyFileLiXianActivity.this, "创建任务提交失败，任务已存在", Toast.LENGTH_SHORT);
 				}else if(msg.arg1==204){
 					Util.showToast(MyFileLiXianActivity.this, "创建任务提交失败，磁盘空间不足", Toast.LENGTH_SHORT);
 				}else{
 					Util.showToast(MyFileLiXianActivity.this, "创建任务提交失败", Toast.LENGTH_SHORT);
 				}
 				break;
 			}
 			default:
 				break;
 			}
 		}
 	};
    
 	@Override
 	public void onResume() {
 		super.onResume();
 		// Registered on each resume so RemoteControl results are delivered to mHandler while this
 		// screen is in front.
 		if (mRemoteControl != null) {
 			mRemoteControl.setActivityHandler(this.mHandler);
 		}
 	}
}
