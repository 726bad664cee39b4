/*
 * Menu for starting a new task, where each tapped row opens another screen. Member info is read
 * once from the DownloadEngine singleton in onCreate. The offline-space row therefore uses VIP
 * status as it was when the activity was created, and later changes are not seen until the
 * activity is recreated.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.Toast;

import com.cyvolio.remotedownload.service.DownloadEngine;
import com.cyvolio.remotedownload.util.Util;
import com.cyvolio.remotedownload.vo.MemberInfo;

/**
 * 新建任务
 */
public class AddNewTaskActivity extends Activity implements OnClickListener {

	private TableRow mTrRecommendRow;

	// 新建下载任务
	private TableRow mTrAddUrlRow;
	// 我的离线空间
	private TableRow mTrLxSpaceRow;
	private Button backBtn;

	private DownloadEngine downloadEngine;

	// 判断是否为会员
	private MemberInfo member;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_task);

		downloadEngine = DownloadEngine.getInstance(this);
		member = downloadEngine.getMemberInfoObj();

		findViews();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void findViews() {
		// 新建下载任务
		mTrAddUrlRow = (TableRow) findViewById(R.id.add_download_url_row);
		mTrAddUrlRow.setOnClickListener(this);

		// 我的离线空间
		mTrLxSpaceRow = (TableRow) findViewById(R.id.lx_space_row);
		mTrLxSpaceRow.setOnClickListener(this);
		mTrRecommendRow = (TableRow) findViewById(R.id.dq_recommend_row);
		mTrRecommendRow.setOnClickListener(this);
		backBtn = (Button) findViewById(R.id.back_imageButton1);
		// The back button has its own listener instead of a case in onClick, and simply closes
		// this menu.
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AddNewTaskActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_download_url_row:
			startActivity(new Intent(this, AddDownloadTaskActivity.class));
			break;
		case R.id.lx_space_row:

			// Only VIP members reach MyFileLiXianActivity; anyone else gets a toast and stays on
			// this menu.
			if (member.isVip) {
				startActivity(new Intent(this, MyFileLiXianActivity.class));
			} else {
				// 非会员帐号提示
				Util.showToast(AddNewTaskActivity.this, "非迅雷会员不能使用离线空间", Toast.LENGTH_SHORT);
			}

			break;
		default:
			break;
		}
	}

}
