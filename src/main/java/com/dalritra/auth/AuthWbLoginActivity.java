/*
 * Runs a browser-based authorization flow: onCreate reads state and scope from the starting Intent
 * and the activity's manifest meta-data, builds an authorize URL from them and loads it in a
 * WebView under a title bar with close and retry buttons. Order in onCreate matters: metaData,
 * state and scope must be set before initWebView builds the URL, and initWebView must run before
 * initUI because initUI adds the already created webView to the layout. Page script reports the
 * outcome by calling callAppMethod on the object registered as "app". The JSON string is then
 * either forwarded to a configured next activity or returned to the caller with RESULT_CODE.
 */
package com.dalritra.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritra.auth.util.Util;

public class AuthWbLoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Passed to setResult only when no nextActivity is configured; the caller checks it in
	 * onActivityResult.
	 */
	public static final int RESULT_CODE = 888;
	/**
	 * SERVER_ADDRESS, CLIENT_ID, STATE and SCOPE are placeholders that setServerUrl replaces as
	 * plain text.
	 */
	private static final String AUTH_WEB_PATH = "https://SERVER_ADDRESS/OAuthCenter/authorize?client_id=CLIENT_ID&response_type=code&device=android&state=STATE&scope=SCOPE";

	/**
	 * Extra key under which the page's JSON string is handed on, in both the next-activity and the
	 * setResult path.
	 */
	public static final String RESULT_STR = "resultJsonStr";
	/**
	 * Extra keys the starting Intent may carry; either may be absent.
	 */
	public static final String STATE = "request_server_state_param";
	public static final String SCOPE = "request_server_scope_param";

	private LinearLayout contentLayout;
	private RelativeLayout titileLayout;
	private Button closeButton;
	private Button refreshButton;
	private TextView titleTextView;
	private View splitView1;
	private View splitView2;

	private WebView webView;
	/**
	 * Stays null if the lookup fails or the activity declares no meta-data; every getter below
	 * checks for that.
	 */
	private Bundle metaData;
	private String state;
	private String scope;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onCreate(savedInstanceState);

		Intent preIntent = getIntent();
		state = preIntent.getStringExtra(STATE);
		scope = preIntent.getStringExtra(SCOPE);

		try {
			// Without GET_META_DATA the returned ActivityInfo carries no metaData bundle.
			ActivityInfo info = getPackageManager().getActivityInfo(
					this.getComponentName(), PackageManager.GET_META_DATA);
			metaData = info.metaData;

		} catch (PackageManager.NameNotFoundException e) {
			// On failure metaData stays null, so the URL is built with empty server address and
			// client id.
			e.printStackTrace();
		}

		initWebView();
		initUI();
		setContentView(contentLayout);
	}

	@SuppressWarnings("deprecation")
	private void initUI() {
		contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		titileLayout = new RelativeLayout(this);
		titileLayout.setBackgroundColor(Color.rgb(83, 83, 83));

		closeButton = new Button(this);
		// Ids 800 and 900 do double duty: they anchor the divider rules and are the keys the
		// onClick switch tests.
		closeButton.setId(800);
		closeButton.setBackgroundColor(Color.rgb(83, 83, 83));
		closeButton.setText("X");
		closeButton.setTextSize(13);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setOnClickListener(this);
		RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
				Util.dip2px(this, 35), LayoutParams.WRAP_CONTENT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		closeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titileLayout.addView(closeButton, closeLayoutParams);

		splitView1 = new View(this);
		splitView1.setId(801);
		RelativeLayout.LayoutParams split1LayoutParams = new RelativeLayout.LayoutParams(
				Util.dip2px(this, 1), Util.dip2px(this, 20));
		// Places the divider just right of the close button, and the title text just right of the
		// divider through id 801.
		split1LayoutParams.addRule(RelativeLayout.RIGHT_OF, 800);
		split1LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		splitView1.setBackgroundColor(Color.BLACK);
		titileLayout.addView(splitView1, split1LayoutParams);

		titleTextView = new TextView(this);
		titleTextView.setText("认证登录");
		titleTextView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, 801);
		titleTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleTextLayoutParams.leftMargin = Util.dip2px(this, 10);
		titileLayout.addView(titleTextView, titleTextLayoutParams);

		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Util.dip2px(this, 40));
		contentLayout.addView(titileLayout, titleLayoutParams);

		LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// With MATCH_PARENT height after a fixed 40-unit bar, the WebView fills the remaining
		// height.
		contentLayout.addView(webView, webViewLayoutParams);
		
		refreshButton = new Button(this);
		refreshButton.setId(900);
		refreshButton.setBackgroundColor(Color.rgb(83, 83, 83));
		refreshButton.setTextSize(13);
		refreshButton.setText("重试");
		refreshButton.setTextColor(Color.WHITE);
		refreshButton.setOnClickListener(this);
		RelativeLayout.LayoutParams refreshLayoutParams = new RelativeLayout.LayoutParams(
				Util.dip2px(this, 50), LayoutParams.WRAP_CONTENT);
		refreshLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		refreshLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Added to the title bar after the WebView was added to the content; its position comes
		// from the rules, not the order of adding.
		titileLayout.addView(refreshButton, refreshLayoutParams);

		splitView2 = new View(this);
		RelativeLayout.LayoutParams split2LayoutParams = new RelativeLayout.LayoutParams(
				Util.dip2px(this, 1), Util.dip2px(this, 20));
		// Keeps the second divider just left of the retry button, so the two are shown and hidden
		// together.
		split2LayoutParams.addRule(RelativeLayout.LEFT_OF, 900);
		split2LayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		splitView2.setBackgroundColor(Color.BLACK);
		titileLayout.addView(splitView2, split2LayoutParams);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {
		webView = new WebView(this);
		// Script must run for the page to call the "app" bridge and to raise alert and confirm
		// dialogs.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(false);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The retry button and its divider are visible only between page start and finish,
				// so retry is offered while a load is pending or stalled.
				splitView2.setVisibility(View.VISIBLE);
				refreshButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				splitView2.setVisibility(View.INVISIBLE);
				refreshButton.setVisibility(View.INVISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every navigation inside this WebView instead of handing it
				// to another app.
				return false;
			}

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling stops the load, so a page whose certificate fails is never shown.
				handler.cancel(); // 证书无效时不加载页面
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(
						view.getContext());
				b.setTitle("智能网管统一认证").setMessage(message)
						.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				b.setCancelable(false);
				AlertDialog dialog = b.create();
				dialog.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(
						view.getContext());
				b.setTitle("智能网管统一认证").setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Makes the page's confirm() call return false.
								result.cancel();
							}
						});
				b.setCancelable(false);
				AlertDialog dialog = b.create();
				dialog.show();
				return true;
			}
		});

		// Exposes JsCallback to page script as window.app; only its @JavascriptInterface methods
		// can be called.
		webView.addJavascriptInterface(new JsCallback(this), "app");// 供JS调用

		Log.v("serverUrl", setServerUrl());
		webView.loadUrl(setServerUrl());
	}

	// 从MF里面读取配置serverAddress和clientId拼成url
	private String setServerUrl() {
		String authUrl = AUTH_WEB_PATH.replace("SERVER_ADDRESS",
				getServerAdress()).replace("CLIENT_ID", getClientId());

		authUrl = authUrl.replace("STATE", state == null ? "" : Uri.encode(state));
		authUrl = authUrl.replace("SCOPE", scope == null ? "" : Uri.encode(scope));

		if (getRedirectUri() != null) {
			authUrl += "&redirect_uri=" + Uri.encode(getRedirectUri());
		}
		return authUrl;
	}

	/**
	 * Bridge object the page calls; it acts on the enclosing activity through
	 * AuthWbLoginActivity.this.
	 */
	public class JsCallback {

		public JsCallback(Context context) {
		}

		@JavascriptInterface
		public void callAppMethod(String jsonParam) throws ClassNotFoundException {

			// A missing, empty or literal "null" payload is logged and ignored, and the login page
			// stays open.
			if (jsonParam == null || "".equals(jsonParam)
					|| "null".equals(jsonParam)) {
				Log.w("jsonParam", "notice that the jsonParam is null");
				return;
			}

			// Fully qualified class name from meta-data; when present it takes priority over
			// returning a result.
			String nextActivity = getNextActivityName();
			if (nextActivity != null) {
				try {
					Intent intent = new Intent(AuthWbLoginActivity.this,
							Class.forName(nextActivity));
					intent.putExtra(RESULT_STR, jsonParam);
					startActivity(intent);
					// Finishing removes the login page, so Back from the next activity does not
					// return to it.
					finish();
				} catch (Exception e) {
					Log.e("统一认证平台", "请检查MF文件里所配置下一页nextActivity的全限定类名");
					e.printStackTrace();
				}
			} else {
				Intent resultIntent = new Intent();
				resultIntent.putExtra(RESULT_STR, jsonParam);
				AuthWbLoginActivity.this.setResult(
						AuthWbLoginActivity.RESULT_CODE, resultIntent);
				AuthWbLoginActivity.this.finish();
			}

		}

	}

	/**
	 * Optional settings return null when absent; the required clientId and serverAddress below
	 * return "" and log an error instead.
	 */
	private String getNextActivityName() {
		if (metaData == null) {
			return null;
		}
		return metaData.getString("nextActivity");
	}

	private String getRedirectUri() {
		if (metaData == null) {
			return null;
		}
		return metaData.getString("redirectUri");
	}

	private String getClientId() {
		if (metaData == null) {
			return "";
		}
		String clientId = metaData.getString("clientId");
		if (clientId == null) {
			Log.e("统一认证平台", "请检查MF文件里所配置的clientId");
			return "";
		}

		return clientId;
	}

	private String getServerAdress() {
		if (metaData == null) {
			return "";
		}
		String serverAdress = metaData.getString("serverAddress");
		if (serverAdress == null) {
			Log.e("统一认证平台", "请检查MF文件里所配置的serverAddress");
			return "";
		}

		return serverAdress;
	}

	@Override
	public void onClick(View v) {
		// Ids set in initUI: 800 closes the page without a result, 900 reloads the current page.
		switch (v.getId()) {
		case 800:
			finish();
			break;
		case 900:
			webView.reload();
			break;
		default:
			break;
		}

	}
}
