package com.jaldano.invoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.Servers;

/* 启动: mvn -q test -Dtest=Start 启动服务替身, 打开主界面并把窗口画到 target/screen.png */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final String LOG_TAG = Start.class.getSimpleName();

	/* 与桌面启动器相同: 按清单中 MAIN/LAUNCHER 的启动意图打开界面 */
	static Activity launch() throws Exception {
		// Servers.start does nothing after its first call, so launching in every test reuses the
		// same servers.
		Servers.start();
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent is used, so no test has to name the first activity.
		return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/* 按意图中的组件打开界面 */
	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume and makes it visible, so its
		// views are laid out before they are used.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		View window = launch().getWindow().getDecorView();
		// The bitmap size comes from the decor view, which setup has already laid out.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The target directory must already exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Log.i(LOG_TAG, "screen drawn to target/screen.png");
	}
}
