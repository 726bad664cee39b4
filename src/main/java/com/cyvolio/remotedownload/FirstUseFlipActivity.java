/*
 * Shows a four-page introduction in a ViewFlipper built in code; tapping any page advances one
 * page, and a tap on the last page opens LoginActivity and finishes this screen so back does not
 * return to it.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * 首次使用的引导页：点击翻到下一页，最后一页进入登录界面
 */
public class FirstUseFlipActivity extends Activity implements View.OnClickListener {

	private static final int[] PAGES = { R.layout.flip_1, R.layout.flip_2,
			R.layout.flip_3, R.layout.flip_4 };

	private ViewFlipper mFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFlipper = new ViewFlipper(this);
		for (int page : PAGES) {
			// Inflated against the flipper so its layout params apply, but not attached, because
			// addView attaches it on the next line.
			View view = getLayoutInflater().inflate(page, mFlipper, false);
			view.setOnClickListener(this);
			mFlipper.addView(view);
		}
		setContentView(mFlipper);
	}

	@Override
	public void onClick(View v) {
		if (mFlipper.getDisplayedChild() < PAGES.length - 1) {
			mFlipper.showNext();
		} else {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
}
