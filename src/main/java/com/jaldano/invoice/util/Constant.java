/*
 * Reads the installed app's versionCode from the package manager.
 */
package com.jaldano.invoice.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

public class Constant {
	private static final String LOG_TAG = Constant.class.getSimpleName();

	/* 当前安装版本的versionCode */
	public static int getVerCode(Context context) {
		// -1 is returned when the package lookup fails.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
		}
		return verCode;
	}
}
