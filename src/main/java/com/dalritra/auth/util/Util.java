/*
 * Converts dp to whole pixels by screen density, rounding positive values to nearest: 3dp at 1.5
 * gives 5.
 */
package com.dalritra.auth.util;

import android.content.Context;

public class Util {

	// 根据屏幕密度把dp值换算成像素
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
