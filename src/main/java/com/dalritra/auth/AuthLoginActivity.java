/*
 * Builds a login screen entirely in code: a RelativeLayout holding a heading, an account field, a
 * password field and a login button, stacked top to bottom. The stacking depends on each view
 * getting its numeric id before the next view's BELOW rule refers to it. The activity is the
 * button's only click listener, and a click just shows a toast; the entered account and password
 * are never read.
 */
package com.dalritra.auth;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalritra.auth.util.Util;

public class AuthLoginActivity extends Activity implements View.OnClickListener {

	private TextView authNameTextView;
	private EditText userNameEditText;
	private EditText passwordEditText;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this runs before
		// super.onCreate and well before setContentView in initUI; requesting it later throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		initUI();
	}

	private void initUI() {
		// 设置最大的布局 relativeLayout
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setBackgroundColor(Color.rgb(114, 146, 237));

		// 标头的布局
		authNameTextView = new TextView(this);
		// The BELOW rule for the account field looks this id up; without an explicit id getId
		// returns View.NO_ID and the rule would have no anchor.
		authNameTextView.setId(800);
		authNameTextView.setGravity(Gravity.CENTER);
		authNameTextView.setText("统一授权认证平台");
		authNameTextView.setTextSize(18);
		authNameTextView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams authNameLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		authNameLayoutParams.setMargins(0, Util.dip2px(this, 40), 0, 0);
		// If the anchor named in a rule is gone, alignWithParent makes the rule fall back to the
		// parent edge instead.
		authNameLayoutParams.alignWithParent = true;
		authNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayout.addView(authNameTextView, authNameLayoutParams);

		// 账号输入框
		userNameEditText = new EditText(this);
		userNameEditText.setId(801);
		userNameEditText.setHint("请输入账号");
		userNameEditText.setTextSize(16);
		userNameEditText.setGravity(Gravity.CENTER_VERTICAL);
		// Focusing the field selects its whole content, so typing replaces it rather than
		// appending.
		userNameEditText.setSelectAllOnFocus(true);
		userNameEditText
				.setBackgroundResource(android.R.drawable.editbox_background);
		RelativeLayout.LayoutParams userNameLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Util.dip2px(this, 40));
		userNameLayoutParams.setMargins(Util.dip2px(this, 30),
				Util.dip2px(this, 40), Util.dip2px(this, 30), 0);
		userNameLayoutParams
				.addRule(RelativeLayout.BELOW, authNameTextView.getId());
		userNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeLayout.addView(userNameEditText, userNameLayoutParams);

		// 密码输入框
		passwordEditText = new EditText(this);
		// Anchor for the login button's BELOW rule, set before that rule is built.
		passwordEditText.setId(802);
		passwordEditText.setHint("请输入密码");
		passwordEditText.setTextSize(16);
		passwordEditText.setGravity(Gravity.CENTER_VERTICAL);
		passwordEditText.setSelectAllOnFocus(true);
		// Only changes how the text is drawn; getText still returns the plain characters.
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
		passwordEditText
				.setBackgroundResource(android.R.drawable.editbox_background);
		RelativeLayout.LayoutParams passwordLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Util.dip2px(this, 40));
		passwordLayoutParams.setMargins(Util.dip2px(this, 30),
				Util.dip2px(this, 20), Util.dip2px(this, 30), 0);
		passwordLayoutParams
				.addRule(RelativeLayout.BELOW, userNameEditText.getId());
		passwordLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeLayout.addView(passwordEditText, passwordLayoutParams);

		// 登录按钮
		loginButton = new Button(this);
		loginButton.setText("登    录");
		loginButton.setTextSize(18);
		loginButton.setTextColor(Color.WHITE);
		loginButton.setGravity(Gravity.CENTER);
		// The activity is the listener for this button only, so any call to onClick here means a
		// login click.
		loginButton.setOnClickListener(this);
		RelativeLayout.LayoutParams loginLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Util.dip2px(this, 40));
		loginLayoutParams.setMargins(Util.dip2px(this, 30),
				Util.dip2px(this, 30), Util.dip2px(this, 30), 0);
		loginLayoutParams.addRule(RelativeLayout.BELOW, passwordEditText.getId());
		loginLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeLayout.addView(loginButton, loginLayoutParams);

		// The parent here is the window's content frame, so these params only ask for full width
		// and height.
		setContentView(relativeLayout, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onClick(View v) {
		// The whole handler: no field is read and nothing is submitted.
		Toast.makeText(this, "您点击了登录按钮", Toast.LENGTH_SHORT).show();

	}

}
