/*
 * Covers the login and registration screens: signing in and the saved account, the refusal cases,
 * the no-network dialog, the web sign-up page with its JavaScript callbacks and link handling, and
 * leaving the app with the back key. Each test starts from the clean state set by
 * ScreenTestBase.freshApp. Results are read through toasts, dialogs, field texts and the intents
 * Robolectric records, and each started intent is consumed once by follow or
 * getNextStartedActivity.
 */
package com.cyvolio.remotedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvolio.remotedownload.stubs.ShadowDownloadEngine;
import com.cyvolio.remotedownload.util.Constant;

import org.junit.Test;

public class LoginTest extends ScreenTestBase {

	@Test
	public void signInSavesTheAccountEncryptedAndTheNextStartSignsInByItself() throws Exception {
		signIn("alice");
		assertTrue(Constant.isLogin);
		SharedPreferences saved = app.getSharedPreferences(LoginActivity.PREFERENCES, Context.MODE_PRIVATE);
		// The defaults are the plain values, so a missing key would also fail: the check demands
		// that both entries exist and that neither holds its plain text.
		assertFalse(saved.getString(LoginActivity.ACCOUNT, "alice").contains("alice"));
		assertFalse(saved.getString(LoginActivity.PASSWORD, "secret").contains("secret"));

		// freshApp clears only the static login and engine state, not the application's shared
		// preferences, so the saved account is still there.
		freshApp(); // the next start is a new process with the same preferences
		LoginActivity next = start(LoginActivity.class);
		assertEquals("alice", text(next.getWindow().getDecorView(), R.id.editTextLoginUsername));
		// The saved password is decrypted back into its field, and the login screen then moves on
		// to the device list without a tap.
		assertEquals("secret", text(next.getWindow().getDecorView(), R.id.editTextLoginPassword));
		follow(RemoteActivity.class);
	}

	@Test
	public void anEmptyFieldIsRefusedWithItsToastAndNothingIsSent() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// The account is checked before the password: the empty form gets the account toast, and
		// filling in the account moves the refusal to the password.
		click(login, R.id.buttonLogin);
		waitForToast("请输入帐号");
		type(login, R.id.editTextLoginUsername, "alice");
		click(login, R.id.buttonLogin);
		waitForToast("请输入密码");
		// Letting time pass before the null check shows that neither refusal starts a screen
		// later.
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(Constant.isLogin);
	}

	@Test
	public void aRefusedAccountClearsThePasswordAndShowsTheAccountMessage() throws Exception {
		// Makes the shadow engine refuse the account bob; the second argument is passed as given.
		ShadowDownloadEngine.refuseAccount("bob", 3);
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.editTextLoginUsername, "bob");
		type(login, R.id.editTextLoginPassword, "wrong");
		click(login, R.id.buttonLogin);
		waitForToast("帐号或密码错误，请重新输入");
		// After a refusal the password field is emptied while the account stays.
		assertEquals("", text(login.getWindow().getDecorView(), R.id.editTextLoginPassword));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutNetworkTheErrorDialogShowsAndCancelClosesIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the screen sees no connectivity when it starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		start(LoginActivity.class);
		Dialog dialog = waitForDialog();
		// The message view is reached as the first child of the cancel button's grandparent, the
		// layout holding the dialog's text and buttons.
		assertEquals("网络不可用，请检查网络设置", ((android.widget.TextView) ((android.view.ViewGroup) dialog
				.findViewById(R.id.cancel).getParent().getParent()).getChildAt(0)).getText().toString());
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void registrationSuccessFillsTheLoginScreenAndFailureShowsTheReloadPanel() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.editTextLoginUsername, "old");
		type(login, R.id.editTextLoginPassword, "pw");
		click(login, R.id.registerTxt);
		RegisterAcivity register = follow(RegisterAcivity.class);
		WebView web = (WebView) register.findViewById(R.id.recommend_web_view);
		assertEquals("http://signup.example/reg.html", shadowOf(web).getLastLoadedUrl());
		// The page's JavaScript reaches the screen through the interface registered under the name
		// share; calling its methods here plays the page's part.
		RegisterAcivity.JsController page = (RegisterAcivity.JsController) shadowOf(web).getJavascriptInterface("share");

		page.regFailedCalBackFun("500");
		waitFor("reload panel", () -> register.findViewById(R.id.recommend_reload_layout).isShown());
		// Loading a blank page first shows that refresh reloads the sign-up address, not whatever
		// was loaded last.
		web.loadUrl("about:blank");
		click(register, R.id.recommend_refresh_img_button);
		assertFalse(register.findViewById(R.id.recommend_reload_layout).isShown());
		assertEquals("http://signup.example/reg.html", shadowOf(web).getLastLoadedUrl());

		page.regSucCalBackFun("newcomer");
		// A successful sign-up closes the register screen and passes the new name back to the
		// login screen still open beneath it, clearing the password typed earlier.
		assertTrue(register.isFinishing());
		waitFor("new name on the login screen",
				() -> "newcomer".equals(text(login.getWindow().getDecorView(), R.id.editTextLoginUsername)));
		assertEquals("", text(login.getWindow().getDecorView(), R.id.editTextLoginPassword));
		waitForToast("注册成功，帐号：newcomer");
	}

	@Test
	public void theSignUpPageKeepsOtherSitesAwayFromItsInterfaceAndStopsRetryingATimedOutLoad() throws Exception {
		RegisterAcivity register = start(RegisterAcivity.class);
		WebView web = (WebView) register.findViewById(R.id.recommend_web_view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = "http://signup.example/reg.html";
		// A link on the sign-up host is loaded inside the web view.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://signup.example/terms.html"));
		assertEquals("http://signup.example/terms.html", shadowOf(web).getLastLoadedUrl());
		// A link to another host is also consumed, but it goes to a browser through an ACTION_VIEW
		// intent and leaves the web view on its last page.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/x.html"));
		assertEquals("http://signup.example/terms.html", shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/x.html", browser.getDataString());

		// a timed-out load (-8) is tried again, but the tries' own time-outs are not
		client.onPageStarted(web, page, null);
		// -8 is WebViewClient.ERROR_TIMEOUT; this first time-out on the page makes the client load
		// the page again.
		client.onReceivedError(web, -8, "timeout", page);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// Each pass replaces the reload with a blank page and then times out; since the blank page
		// is still the last load afterwards, these time-outs started no reload and the reload
		// panel is shown instead.
		for (int retry = 0; retry < 2; retry++) {
			client.onPageStarted(web, page, null);
			web.loadUrl("about:blank");
			client.onReceivedError(web, -8, "timeout", page);
		}
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertTrue(register.findViewById(R.id.recommend_reload_layout).isShown());
	}

	@Test
	public void backAsksBeforeLeavingAndOkStopsTheApp() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = waitForDialog();
		assertEquals("确定要退出远程下载吗？", text(dialog.getWindow().getDecorView(), R.id.message));
		// button2 only closes the dialog and leaves the login screen open; button1 finishes it.
		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(login.isFinishing());

		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = waitForDialog();
		dialog.findViewById(R.id.button1).performClick();
		assertTrue(login.isFinishing());
	}
}
