/*
 * Screen helpers: initialize caches display density and pixel size in static fields, and the other
 * methods convert dips and pre-measure detached views.
 */
package com.teltezo.comm.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * 屏幕显示参数
 */
public class KScreen {
	public static float density = 1.0f;
	public static Point screenSize = new Point();

	public static void initialize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		screenSize = new Point(dm.widthPixels, dm.heightPixels);
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 测量未加入窗口的View(之后getMeasuredHeight可用)
	 */
	public static void measureView(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Only a positive fixed height is exact; MATCH_PARENT and WRAP_CONTENT are negative
		// constants and fall to unspecified, as the width always does.
		int height = lp != null && lp.height > 0 
				? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY) 
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), height);
	}
}
