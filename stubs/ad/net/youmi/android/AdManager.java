// Stand-in for the youmi ad SDK's AdManager, which can't be had here: init fetches no ads.
package net.youmi.android;

import android.content.Context;

public class AdManager {

	public static void init(Context context, String appId, String appSecret, int interval, boolean debug) {
	}
}
