/*
 * Shows the registration form as a web page in a WebView and turns its load events and JavaScript
 * calls into native screen states. While the page loads, a loading image and a progress dialog
 * cover it. When loading fails or the page reports a failed sign-up, a reload panel replaces it,
 * and its refresh button reloads the same address. Links on the registration host stay in the
 * WebView, and other links open through ACTION_VIEW. The page reports success through the bound
 * JsController, which broadcasts the user name and closes the screen. Failures are posted to
 * mHandler so that the view changes run on the main thread.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvolio.remotedownload.util.Constant;
import com.cyvolio.remotedownload.util.Util;

/**
 * 注册页面
 * 
 * 其中页面布局使用的是网络上的页面，需要和服务器通信
 * 
 */
public class RegisterAcivity extends Activity {
	private WebView mWebView;
	private ProgressDialog mDialog;
	
	private ImageView mLoadingPage;
	private RelativeLayout mReloadLayout;
	private Button mRefreshBtn;
	
	/**
	 * Used both as the message code and as arg1 of the failure message that mHandler handles.
	 */
	public static final int REGIST_FAILED = 1;

	// 注册H5页面
	String mRegisterUrl = "http://signup.example/reg.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		findViewById(R.id.back_imageButton1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		// 刷新页面
		mReloadLayout = (RelativeLayout) findViewById(R.id.recommend_reload_layout);
		mReloadLayout.setVisibility(View.GONE);
		
		// 加载进度条页面
		mLoadingPage = (ImageView) findViewById(R.id.recommend_loading_page);
		mLoadingPage.setVisibility(View.VISIBLE);
		
		mRefreshBtn = (Button) findViewById(R.id.recommend_refresh_img_button);
		mRefreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshOnClick();
			}
		});

		mDialog = new ProgressDialog(this);

		// 使用WebView显示注册页面
		mWebView = (WebView) findViewById(R.id.recommend_web_view);
		// 启用JavaScript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 监听页面加载情况
		mWebView.setWebViewClient(new WebViewClient() {
			
			// Set false when a page starts and true when it finishes; read by the retry loop in
			// onReceivedError.
			private boolean mFinishLoad = false;
			// Reload budget shared by every error of this client and never reset, so with 2 the
			// retry loop issues at most two reloads in total.
			private int mTimeout = 2;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 只有注册站点的页面在当前WebView中加载（可调用share接口），其他站点交给浏览器
				if (Uri.parse(mRegisterUrl).getHost().equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true stops the WebView's own navigation; the same-host case is loaded
				// by the explicit loadUrl above.
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				// Blanks the failed page and swaps the loading image for the reload panel before
				// any retry.
				mWebView.clearView();
				mReloadLayout.setVisibility(View.VISIBLE);
				mLoadingPage.setVisibility(View.GONE);
				
				// Only error code -8 retries. With mTimeout at 2, the loop checks 2 and loads,
				// checks 1 and loads, then checks 0 and stops, leaving it at -1. It also stops
				// early if mFinishLoad is already true.
				if(errorCode ==  -8){
					while(mTimeout-->0&&!mFinishLoad){
						try{
							view.loadUrl(failingUrl);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				
				Util.dismissDialog(mDialog);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				mFinishLoad = true;
				Util.dismissDialog(mDialog);
				// Network images were blocked before each load so the text renders first;
				// unblocking them here lets them fetch.
				mWebView.getSettings().setBlockNetworkImage(false);
				mLoadingPage.setVisibility(View.GONE);
				
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				mFinishLoad = false;
				
				// Every page start, including same-host link loads, shows the dialog again;
				// onPageFinished or onReceivedError dismisses it.
				Util.showDialog(mDialog);
				
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
		});
		mWebView.addStatesFromChildren();
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		// 取消内置缩放
		mWebView.getSettings().setBuiltInZoomControls(false);
		// webView中添加js响应方法
		mWebView.addJavascriptInterface(new JsController(),
				JsController.NameSpace);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		// 取消长按选择复制功能
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Consuming the long press keeps the WebView from starting text selection.
				return true;
			}
		});

		// 加载注册页面
		try {
			// Network images stay blocked until onPageFinished; an exception from loading is only
			// printed.
			mWebView.getSettings().setBlockNetworkImage(true);
			mWebView.loadUrl(mRegisterUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the refresh button. It shows the dialog, hides the reload panel, restores the
	 * loading image and loads the registration address again.
	 */
	private void refreshOnClick() {
		
		Util.showDialog(mDialog);
		
		// 刷新
		try {
			mReloadLayout.setVisibility(View.GONE);
			mLoadingPage.setVisibility(View.VISIBLE);
			mWebView.getSettings().setBlockNetworkImage(true);
			mWebView.loadUrl(mRegisterUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Its public methods are called by the page's JavaScript under the name held in NameSpace, as
	 * registered in onCreate.
	 */
	public class JsController {
		public static final String NameSpace = "share";

		public void regSucCalBackFun(String userName) {
			// Receivers of this broadcast get FROM_REG_PAGE set to true and the registered user
			// name; the screen then closes.
			Intent intent = new Intent(LoginActivity.REGIST_ACTION);
			intent.putExtra(Constant.FROM_REG_PAGE, true);
			intent.putExtra(Constant.USER_NAME, userName);
			sendBroadcast(intent);
			Util.showToast(RegisterAcivity.this, "注册成功", Toast.LENGTH_LONG);
			finish();
		}
		
		public void regFailedCalBackFun(String errorcode) {
			
			// Posts a message instead of touching views directly, so mHandler shows the reload
			// panel on the thread it belongs to.
			Message msg = mHandler.obtainMessage();
			msg.what = REGIST_FAILED;
			msg.arg1 = REGIST_FAILED;
			
			msg.sendToTarget();
		}
		
		// 判断是否有网络
		public int isNetworkAvailable() {
			// Reported as 1 or 0 so the page's script receives a plain number.
			if (Util.isNetworkAvailable(RegisterAcivity.this)) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Created with the default constructor while the activity is being built, so it runs on the
	 * main thread's Looper.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case REGIST_FAILED:
				mWebView.clearView();
				
				mReloadLayout.setVisibility(View.VISIBLE);
				mLoadingPage.setVisibility(View.GONE);
				
				break;
			}
		}
		
	};

}
