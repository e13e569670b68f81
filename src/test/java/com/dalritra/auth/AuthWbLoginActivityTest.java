/*
 * Drives AuthWbLoginActivity under Robolectric to check the authorize URL it loads, how it hands
 * back results sent through its page bridge, and how its web clients react. setMetaData edits must
 * come before start(), because the URL and the next activity are read from meta-data when the
 * activity is set up. Each start() builds a fresh activity. The WebView is found by its position
 * in the layout and the bridge by the name "app", so the helpers break if either changes. Page
 * events are fed straight to the shadowed clients instead of loading real content.
 */
package com.dalritra.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AuthWbLoginActivityTest {

	/**
	 * Expected base URL from the test manifest's default meta-data. State and scope are appended
	 * after it.
	 */
	private static final String PAGE = "https://localhost/OAuthCenter/authorize?client_id=demo-client&response_type=code&device=android";

	private AuthWbLoginActivity start(Intent intent) {
		return Robolectric.buildActivity(AuthWbLoginActivity.class, intent).setup().get();
	}

	private AuthWbLoginActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), AuthWbLoginActivity.class));
	}

	// 如宿主应用的MF一样改写本页的meta-data, null即未配置
	private void setMetaData(String key, String value) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(app, AuthWbLoginActivity.class),
				PackageManager.GET_META_DATA);
		// A null value keeps the key but leaves it unset, which the activity treats as missing.
		info.metaData.putString(key, value);
		// The updated info is registered again so that later lookups by the activity see the
		// change.
		shadowOf(pm).addOrUpdateActivity(info);
	}

	private WebView webView(AuthWbLoginActivity activity) {
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The WebView is the second child of the layout root.
		return (WebView) content.getChildAt(1);
	}

	private ShadowWebView web(AuthWbLoginActivity activity) {
		return shadowOf(webView(activity));
	}

	private AuthWbLoginActivity.JsCallback app(AuthWbLoginActivity activity) {
		// The bridge object the page calls, registered under the name "app".
		return (AuthWbLoginActivity.JsCallback) web(activity).getJavascriptInterface("app");
	}

	@Test
	public void loadsAuthorizePageFromMetaDataAndExtras() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthWbLoginActivity.class)
				.putExtra(AuthWbLoginActivity.STATE, "s1").putExtra(AuthWbLoginActivity.SCOPE, "all");
		// State comes before scope, each taken from its intent extra.
		assertEquals(PAGE + "&state=s1&scope=all", web(start(intent)).getLastLoadedUrl());

		// Missing extras still add both keys, with empty values.
		assertEquals(PAGE + "&state=&scope=", web(start()).getLastLoadedUrl());

		intent.putExtra(AuthWbLoginActivity.STATE, "a&b=c").putExtra(AuthWbLoginActivity.SCOPE, "read write");
		// Values are percent-encoded, so & becomes %26, = becomes %3D, and a space becomes %20
		// rather than +.
		assertEquals(PAGE + "&state=a%26b%3Dc&scope=read%20write", web(start(intent)).getLastLoadedUrl());
	}

	@Test
	public void appendsRedirectUriAndLeavesMissingSettingsEmpty() throws Exception {
		setMetaData("redirectUri", "app://done?from=auth");
		setMetaData("serverAddress", null);
		setMetaData("clientId", null);
		assertEquals("https:///OAuthCenter/authorize?client_id=&response_type=code&device=android&state=&scope="
				+ "&redirect_uri=app%3A%2F%2Fdone%3Ffrom%3Dauth", web(start()).getLastLoadedUrl());
	}

	@Test
	public void handsResultBackWithResultCode() throws Exception {
		AuthWbLoginActivity activity = start();
		// Stands in for the page passing its result JSON to the app.
		app(activity).callAppMethod("{\"code\":\"abc\"}");

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(AuthWbLoginActivity.RESULT_CODE, shadow.getResultCode());
		// The JSON is passed on unchanged under RESULT_STR.
		assertEquals("{\"code\":\"abc\"}", shadow.getResultIntent().getStringExtra(AuthWbLoginActivity.RESULT_STR));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ignoresEmptyResults() throws Exception {
		AuthWbLoginActivity activity = start();
		// A null, an empty string and the literal text "null" are all ignored: no result is set
		// and the page stays open.
		for (String json : new String[] { null, "", "null" }) {
			app(activity).callAppMethod(json);
		}
		assertNull(shadowOf(activity).getResultIntent());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void startsConfiguredNextActivity() throws Exception {
		// With nextActivity set, the JSON goes to that activity as an extra instead of being
		// returned as the result.
		setMetaData("nextActivity", AuthLoginActivity.class.getName());
		AuthWbLoginActivity activity = start();
		app(activity).callAppMethod("{\"code\":\"abc\"}");

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AuthLoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("{\"code\":\"abc\"}", next.getStringExtra(AuthWbLoginActivity.RESULT_STR));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void staysOpenWhenNextActivityIsWrong() throws Exception {
		// A class name that cannot be resolved starts nothing, sets no result and leaves the page
		// open.
		setMetaData("nextActivity", "com.dalritra.auth.NoSuchActivity");
		AuthWbLoginActivity activity = start();
		app(activity).callAppMethod("{\"code\":\"abc\"}");

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(activity).getResultIntent());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void titleBarClosesReloadsAndShowsRetryWhileLoading() {
		AuthWbLoginActivity activity = start();
		WebView webView = webView(activity);
		// Id 900 is the retry view. It shows while a page loads and hides when loading finishes.
		View retry = activity.findViewById(900);

		WebViewClient client = web(activity).getWebViewClient();
		client.onPageStarted(webView, PAGE, null);
		assertEquals(View.VISIBLE, retry.getVisibility());
		client.onPageFinished(webView, PAGE);
		assertEquals(View.INVISIBLE, retry.getVisibility());

		retry.performClick();
		// A retry click reloads the WebView once without closing the activity.
		assertEquals(1, web(activity).getReloadInvocations());
		assertFalse(activity.isFinishing());

		// Id 800 is the close control in the title bar.
		activity.findViewById(800).performClick();
		assertTrue(activity.isFinishing());
	}

	// 页面JS对话框确认时回调, 取消由ShadowJsResult记下
	private static class Result implements JsResult.ResultReceiver {
		boolean confirmed;

		@Override
		public void onJsResultComplete(JsResult result) {
			// True after a confirm. A cancel through JsResult also calls here, with false.
			confirmed = result.getResult();
		}
	}

	/**
	 * Checks the dialog's title and button label, then clicks and runs the main looper so the
	 * click's posted handler runs before the asserts.
	 */
	private void clickOnLatestDialog(int which, String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("智能网管统一认证", shadowOf(dialog).getTitle().toString());
		assertEquals(label, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsPageAlertAndConfirmAsDialogs() {
		AuthWbLoginActivity activity = start();
		WebView webView = webView(activity);
		WebChromeClient chrome = web(activity).getWebChromeClient();

		Result alert = new Result();
		// Returning true means the activity shows its own dialog, and the page waits for the
		// JsResult.
		assertTrue(chrome.onJsAlert(webView, PAGE, "hello", new JsResult(alert)));
		clickOnLatestDialog(DialogInterface.BUTTON_POSITIVE, "我知道了");
		assertTrue(alert.confirmed);

		Result ok = new Result();
		JsResult okResult = new JsResult(ok);
		assertTrue(chrome.onJsConfirm(webView, PAGE, "sure?", okResult));
		clickOnLatestDialog(DialogInterface.BUTTON_POSITIVE, "确定");
		assertTrue(ok.confirmed);
		// Positive marks the result as confirmed, not cancelled.
		assertFalse(shadowOf(okResult).wasCancelled());

		Result cancel = new Result();
		JsResult cancelResult = new JsResult(cancel);
		assertTrue(chrome.onJsConfirm(webView, PAGE, "sure?", cancelResult));
		clickOnLatestDialog(DialogInterface.BUTTON_NEGATIVE, "取消");
		// Negative cancels the result, so the receiver gets false.
		assertTrue(shadowOf(cancelResult).wasCancelled());
		assertFalse(cancel.confirmed);
	}

	@Test
	public void cancelsPageWithInvalidCertificate() {
		AuthWbLoginActivity activity = start();
		// A one-slot array, so the anonymous handler can record the call.
		final boolean[] cancelled = { false };
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		};
		// The SslError is null, so the activity cancels without reading the error's details.
		web(activity).getWebViewClient().onReceivedSslError(webView(activity), handler, null);
		assertTrue(cancelled[0]);
	}
}
