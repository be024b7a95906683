// Stand-in for the youmi ad SDK's AdManager, which can't be had here: init keeps its arguments and fetches no ads.
package net.youmi.android;

import android.content.Context;

public class AdManager {
	static Context context;
	static String appId;
	static String appSecret;
	static int interval;
	static boolean debug;

	public static void init(Context context, String appId, String appSecret, int interval, boolean debug) {
		AdManager.context = context;
		AdManager.appId = appId;
		AdManager.appSecret = appSecret;
		AdManager.interval = interval;
		AdManager.debug = debug;
	}
}
