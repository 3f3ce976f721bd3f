// Stand-in for the Baidu mobstat SDK's StatService (statistics service): records nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {}

	public static void onPause(Context context) {}
}
