/*
 * Shows the login screen, fills the username and password fields from encrypted SharedPreferences,
 * and tries to log in at once when both are present. A login attempt registers loginHandler with
 * the shared DownloadEngine and calls userLogin. Results come back as messages to loginHandler,
 * which closes the progress dialog, re-enables the button and routes LOGIN_CALL_BACK to
 * loginCallBackNotify. On success the credentials are encrypted and saved, Constant.isLogin is set
 * and RemoteActivity replaces this screen. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, fills in the username after registration. Each onResume logs the
 * engine out and clears the global login flag.
 */
package com.cyvolio.remotedownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.remotedownload.service.DownloadEngine;
import com.cyvolio.remotedownload.util.AESEncryptor;
import com.cyvolio.remotedownload.util.Constant;
import com.cyvolio.remotedownload.util.Util;
import com.cyvolio.remotedownload.view.AlertDialog;

/**
 * 登录界面
 *
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText mEditUsername;
	private EditText mEditPassword;
	private Button mBtnLogin;
	private TextView registerTxt;
	/**
	 * Replaced by a new dialog on every login attempt in initLogin; loginHandler dismisses
	 * whichever instance is current.
	 */
	private ProgressDialog mDialog;
	//屏幕高度
	private int screenHeight;
	//屏幕宽度
	private int screenWidth;
	/**
	 * Shared engine from getInstance; initLogin hands it loginHandler so login results come back
	 * to this screen.
	 */
	private DownloadEngine downloadEngine;

	// 登录回调常量
	public static final int LOGIN_CALL_BACK = 1001;
	// 网络出错常量
	private static final int LOGIN_FAIL_BECAUSE_NETWORK = 1002;
	// 登录失败msg值
	private static final int LOGIN_FAIL_BECAUSE_ACCOUNT = 1003;
	
	// 存储用户名/密码的文件名
	public final static String PREFERENCES = "ACOUNT_PREFERENCES";
	/**
	 * Private preferences file named by PREFERENCES, holding the encrypted account and password
	 * under ACCOUNT and PASSWORD.
	 */
	private SharedPreferences mSharedPreferences = null;
	private SharedPreferences.Editor mEditor = null;
	
	// 保存帐号
	public final static String ACCOUNT = "ACCOUNT";
	// 保存密码
	public final static String PASSWORD = "PASSWORD";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The engine and preferences must exist before initView, because initView reads saved
		// credentials and may start a login straight away.
		downloadEngine = DownloadEngine.getInstance(this);
		mSharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		
		initView();

		// Set up after initView so the fields it writes already exist; onDestroy unregisters it.
		registBroadCastReceiver = new RegistBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(REGIST_ACTION);
		filter.addAction(REGIST_FAILED);
		registerReceiver(registBroadCastReceiver, filter);
		
	}
	
	private void initView() {
		registerTxt = (TextView) findViewById(R.id.registerTxt);
		mDialog = new ProgressDialog(this);
		mEditUsername = (EditText) findViewById(R.id.editTextLoginUsername);
		mEditPassword = (EditText) findViewById(R.id.editTextLoginPassword);
		
		//从本地配置中获取帐号密码
        String strUserName = "";
        String strUserPwd = "";
        try {
            // Uses the same key as saveAccountAndPassword; a missing entry passes an empty string
            // to decrypt, and any exception skips the rest of the prefill and leaves the fields as
            // they were.
            strUserName = AESEncryptor.decrypt("41227677", 
            		mSharedPreferences.getString(ACCOUNT, ""));
            if(strUserName != "") {
            	mEditUsername.setText(strUserName);
            	mEditUsername.setSelection(mEditUsername.length());
            }
            mEditUsername.requestFocus();
            strUserPwd =  AESEncryptor.decrypt("41227677",
            		mSharedPreferences.getString(PASSWORD, ""));
            mEditPassword.setText(strUserPwd);
            mEditPassword.setSelection(mEditPassword.length());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Attached after the prefill, so filling the saved username does not wipe the saved
        // password; any later edit of the username clears the password field.
        mEditUsername.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mEditPassword.setText(null);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mBtnLogin = (Button) findViewById(R.id.buttonLogin);
		mBtnLogin.setOnClickListener(this);
		
		registerTxt.setOnClickListener(this);
		
		// Auto-login runs only when the prefill left both fields non-empty.
		if (mEditUsername.getText().length() > 0
				&& mEditPassword.getText().length() > 0) {
			initLogin();
		}
	}

    /**
     * 登录回调
     * @param loginFlag 登录标志
     * @param errCode 错误码
     */
	public void loginCallBackNotify(int loginFlag, int errCode) {
		// Success needs loginFlag 0 and errCode 0; credentials are saved from the current field
		// text before this screen finishes.
		if (loginFlag == 0 && errCode == 0) {
			saveAccountAndPassword();
			Constant.isLogin = true;
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RemoteActivity.class);
			startActivity(intent);
			finish();
		} else {
			// Once Constant.isLogin is true, failure callbacks are ignored.
			if (!Constant.isLogin) {
				if(Util.isNetworkAvailable(this)) {
					// errCode 2 or 3 counts as an account error, so the password is cleared and an
					// account message shown; any other code with the network up is reported as a
					// timeout. Example: errCode 2 → LOGIN_FAIL_BECAUSE_ACCOUNT → password cleared.
					if (errCode == 2 || errCode == 3) {
						loginHandler.obtainMessage(
								LOGIN_FAIL_BECAUSE_ACCOUNT).sendToTarget();
					} else {
						Util.showToast(LoginActivity.this, "网络超时", Toast.LENGTH_SHORT);
					}
				} else {
					loginHandler.obtainMessage(LOGIN_FAIL_BECAUSE_NETWORK).sendToTarget();
				}
			}
		}
	}

	public void setLoginErrNote(int strResId) {
		Util.showToast(this, getResources().getString(strResId), Toast.LENGTH_SHORT);
	}
	
	public void setLoginSuccNote(String noteStr) {
		Util.showToast(this, noteStr, Toast.LENGTH_SHORT);
	}

	/**
	 * Every message first dismisses the dialog and re-enables the login button, whatever its kind.
	 */
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			Util.dismissDialog(mDialog);
			mBtnLogin.setClickable(true);
			switch (msg.what) {
			case LOGIN_CALL_BACK:
				// arg1 carries the login flag and arg2 the error code.
				loginCallBackNotify(msg.arg1, msg.arg2);
				break;
			case LOGIN_FAIL_BECAUSE_NETWORK:
				Util.showNetWorkErrDialog(LoginActivity.this);
				break;
			case LOGIN_FAIL_BECAUSE_ACCOUNT:
				mEditPassword.setText("");
				setLoginErrNote(R.string.login_failed_because_account);
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen ends the engine session and resets the global flag.
		downloadEngine.userLogout();
		Constant.isLogin = false;
		
		if(!Util.isNetworkAvailable(LoginActivity.this)) {
			loginHandler.obtainMessage(LOGIN_FAIL_BECAUSE_NETWORK).sendToTarget();
		}
	}
	
	/**
	 * Encrypts the trimmed field text with the same key initView decrypts with; commit writes
	 * synchronously, and on an exception only a stack trace is printed and nothing is stored.
	 */
	private void saveAccountAndPassword() {
		try {
			String nameStr = AESEncryptor.encrypt("41227677", mEditUsername
					.getText().toString().trim());
			String passwdStr = AESEncryptor.encrypt("41227677", mEditPassword
					.getText().toString().trim());

			mEditor.putString(ACCOUNT, nameStr);
			mEditor.putString(PASSWORD, passwdStr);
			mEditor.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		InputMethodManager imInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (v == mBtnLogin) {
			mEditUsername.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(mEditUsername.getWindowToken(), 0);
			//这里检测一下网络，对网络判断一下
			if(!Util.isNetworkAvailable(LoginActivity.this)) {
				loginHandler.obtainMessage(LOGIN_FAIL_BECAUSE_NETWORK).sendToTarget();
			}
			initLogin();
		}
		if(v == registerTxt) {
			mEditUsername.requestFocus();
			imInputMethodManager.hideSoftInputFromWindow(mEditUsername.getWindowToken(), 0);
			Intent i = new Intent(LoginActivity.this, RegisterAcivity.class);
			startActivity(i);
			
		}
	}
	
	/**
	 * The receiver listens for both actions but acts only when the FROM_REG_PAGE extra is true.
	 */
	public final static String REGIST_ACTION = "REGIST_SUCCESS";
	public final static String REGIST_FAILED = "REGIST_FAILED";
	RegistBroadCastReceiver registBroadCastReceiver;
    public class RegistBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			if(data != null) {
				String userName = data.getStringExtra(Constant.USER_NAME);
				boolean isFromReg = data.getBooleanExtra(Constant.FROM_REG_PAGE, false);
				//如果是从注册界面过来的，才设置下，否则忽略
				if(isFromReg) {
					// Setting the username also fires the text watcher, which clears the password.
					mEditUsername.setText(userName);
					mEditPassword.setText("");
					setLoginSuccNote(String.format(getResources().getString(R.string.reg_success), userName));
				}
			}
		}
    }
	/**
	 * Empty username is checked before empty password. Both checks use the untrimmed length, while
	 * the values sent are trimmed. The login starts only with the network up and no session yet.
	 */
	private void initLogin() {
		downloadEngine.setLoginHandler(loginHandler);
		if (mEditUsername.getText().length() < 1) {
			Util.showToast(this, getResources().getString(
					R.string.register_page_user_name_is_null), Toast.LENGTH_SHORT);
			mEditUsername.requestFocus();
		} else if (mEditPassword.getText().length() < 1) {
			Util.showToast(this, getResources().getString(
					R.string.register_page_password_is_null), Toast.LENGTH_SHORT);
			mEditPassword.requestFocus();
		} else {
			if (Util.isNetworkAvailable(this)) {
				if (!Constant.isLogin) {
					// A fresh dialog each time keeps mDialog pointing at the one loginHandler will
					// dismiss.
					mDialog = new ProgressDialog(LoginActivity.this);
					Util.showDialog(mDialog, getString(R.string.login_logining));
					downloadEngine.userLogin(mEditUsername.getText().toString().trim(), mEditPassword.getText().toString().trim());
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(registBroadCastReceiver);
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and opens the exit dialog instead of closing this screen.
		boolean b = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			showDialog();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.exit_info);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Stops the engine, finishes the activity and kills its own process, which
						// ends the whole app rather than only this screen.
						downloadEngine.stopDownloadEngine();
						finish();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public String getIMEI() {
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null) {
			// getDeviceId can return null; a fixed all-zero string is returned instead.
			imei = "000000000000000";
		}
		return imei;
	}

	public String getSystemInfo() {
		// Joins SDK level, manufacturer and model with underscores, for example "19_Maker_Model".
		String sdk_ver = Build.VERSION.SDK;
		sdk_ver += "_";
		sdk_ver += Build.MANUFACTURER;
		sdk_ver += "_";
		sdk_ver += Build.MODEL;
		return sdk_ver;
	}
	
	/**
     * 获取屏幕宽高,像素为单位
     */
    private void getScreenSize() {
        // Fills both cached dimensions in pixels from the default display.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        d.getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
    
  //获取屏幕宽度
    public int getScreenWidth() {
        // Zero means not yet measured, so the first call measures and caches both width and
        // height.
        if (this.screenWidth == 0) {
            this.getScreenSize();
        }
        return screenWidth;
    }
    //获取屏幕高度
    public int getScreenHeight() {
        if (this.screenHeight == 0) {
            this.getScreenSize();
        }
        return screenHeight;
    }

}
