/*
 * Starts AuthLoginActivity under Robolectric and checks its fullscreen window, title, hinted input
 * fields and login button in one pass. Views are found by fixed ids 800 to 802, and the button by
 * its position, so layout changes must keep both.
 */
package com.dalritra.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthLoginActivityTest {

	@Test
	public void showsFormAndToastsOnLogin() {
		AuthLoginActivity activity = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();

		// Bitwise test, because the window flags field also carries other flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("统一授权认证平台", ((TextView) activity.findViewById(800)).getText().toString());
		EditText userName = activity.findViewById(801);
		EditText password = activity.findViewById(802);
		assertEquals("请输入账号", userName.getHint().toString());
		assertEquals("请输入密码", password.getHint().toString());
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		// The layout's root is the first child of the content frame, and the login button is its
		// fourth child.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Button login = (Button) root.getChildAt(3);
		assertTrue(login.performClick());
		// The latest toast shadowed by Robolectric shows that the click handler ran.
		assertEquals("您点击了登录按钮", ShadowToast.getTextOfLatestToast());
	}
}
