package com.jaldano.invoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaldano.invoice.io.HttpConnection;
import com.jaldano.invoicechecker.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.youmi.android.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InvoiceActivityTest {
	/**
	 * A fresh launcher activity for each test, set by setUp; the helpers below read views from it
	 * and send keys to it.
	 */
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own activity, but Servers.start keeps one pair of servers running for
		// the whole JVM after its first call.
		activity = Start.launch();
	}

	@Test
	public void launchOpensEmptyQueryForm() {
		assertTrue(activity instanceof InvoiceActivity);
		assertEquals("", text(R.id.txt_code));
		assertEquals("", text(R.id.txt_number));
		assertEquals("", text(R.id.txt_password));
		assertEquals(activity.getString(R.string.lbl_result_help), text(R.id.txt_result));
	}

	@Test
	public void queryShowsKnownAndUnknownInvoice() throws Exception {
		query("145010900101", "00318552", "662814");
		assertEquals("查询成功:该发票为南宁市地方税务局监制的真实发票。", text(R.id.txt_result));
		// Success is shown in blue, and every failure is shown in red, including the unparseable
		// reply below.
		assertEquals(Color.BLUE, result().getCurrentTextColor());

		query("145010900101", "00318552", "000000");
		assertTrue(text(R.id.txt_result).startsWith("查询失败:该组号码不存在"));
		assertEquals(Color.RED, result().getCurrentTextColor());

		// 服务器答的不是查询结果(如出错页), 没有两个全角逗号
		Field listener = InvoiceActivity.class.getDeclaredField("callbackListener");
		listener.setAccessible(true);
		((HttpConnection.CallbackListener) listener.get(activity)).callBack("<html>500 Internal Server Error</html>");
		assertTrue(text(R.id.txt_result).startsWith("查询失败"));
		assertEquals(Color.RED, result().getCurrentTextColor());
	}

	@Test
	public void queryWithEmptyFieldNamesItAndSendsNothing() {
		String[] fields = { "代码", "号码", "密码" };
		int[] ids = { R.id.txt_code, R.id.txt_number, R.id.txt_password };
		// Each pass leaves only field i and the later fields empty, so the prompt names the first
		// empty field. Pass 0 has all three empty and names 代码; pass 1 has code 1 and names 号码;
		// pass 2 names 密码.
		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(R.id.btn_query).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("查询失败", dialogText(dialog, R.id.title));
			assertEquals("非常抱歉, 发票" + fields[i] + "不能为空!", dialogText(dialog, R.id.message));
			// A GONE negative button shows that the prompt was built without negative text, since
			// CustomDialog.Builder hides buttons whose text is null.
			assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
			click(dialog, R.id.positiveButton);
			// Closing here depends on the positive listener, because CustomDialog only forwards
			// the click and does not dismiss on its own.
			assertFalse(dialog.isShowing());
			((EditText) activity.findViewById(ids[i])).setText("1");
		}
		// The help text is untouched, so none of the three incomplete queries got a result. The
		// last field is filled in, but no query follows.
		assertEquals(activity.getString(R.string.lbl_result_help), text(R.id.txt_result));
	}

	@Test
	public void clearAsksBeforeClearing() {
		activity.findViewById(R.id.btn_reset).performClick();
		// With every field empty, clear does nothing and creates no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		((EditText) activity.findViewById(R.id.txt_code)).setText("145010900101");
		activity.findViewById(R.id.btn_reset).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("清空确认", dialogText(dialog, R.id.title));
		// Cancelling must keep the entered code.
		click(dialog, R.id.negativeButton);
		assertFalse(dialog.isShowing());
		assertEquals("145010900101", text(R.id.txt_code));

		// The result is made red first, so the check below proves that confirming clear also
		// resets the colour to black.
		result().setTextColor(Color.RED);
		activity.findViewById(R.id.btn_reset).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.positiveButton);
		assertEquals("", text(R.id.txt_code));
		assertEquals(activity.getString(R.string.lbl_result_help), text(R.id.txt_result));
		assertEquals(Color.BLACK, result().getCurrentTextColor());
	}

	@Test
	public void menuKeyOpensAndClosesPopup() {
		PopupWindow menu = openMenu();
		assertTrue(menu.isShowing());
		assertEquals(4, ((ViewGroup) menu.getContentView()).getChildCount());
		// A second menu key press closes the open popup rather than opening another.
		key(KeyEvent.KEYCODE_MENU);
		assertFalse(menu.isShowing());

		menu = openMenu();
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(menu.isShowing());
	}

	@Test
	public void aboutOpensAboutActivity() {
		Activity about = openAbout();
		assertNotNull(about.findViewById(R.id.btn_update));
		assertNotNull(about.findViewById(R.id.btn_ads));
	}

	@Test
	public void aboutAdsButtonAddsAdViewAtBottomRight() {
		Activity about = openAbout();
		about.findViewById(R.id.btn_ads).performClick();
		ViewGroup content = about.findViewById(android.R.id.content);
		// The ad view must be the last child added to the activity's content frame, and its
		// FrameLayout gravity pins it to the bottom-right corner.
		View adView = content.getChildAt(content.getChildCount() - 1);
		assertTrue(adView instanceof AdView);
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((FrameLayout.LayoutParams) adView.getLayoutParams()).gravity);
	}

	@Test
	public void moreShowsAdBanner() {
		openMenu().getContentView().findViewById(R.id.llMore).performClick();
		Activity more = startedActivity();
		assertTrue(more instanceof AdvertisementActivity);
		LinearLayout adViewLayout = more.findViewById(R.id.adViewLayout);
		// AdvertisementActivity's onCreate adds one AdView as the first child of adViewLayout.
		assertTrue(adViewLayout.getChildAt(0) instanceof AdView);
	}

	@Test
	public void exitAsksAndCancelKeepsApp() {
		// With no popup open, back asks for confirmation instead of leaving, and cancelling must
		// close only the prompt.
		key(KeyEvent.KEYCODE_BACK);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("退出确认", dialogText(dialog, R.id.title));
		click(dialog, R.id.negativeButton);
		assertFalse(dialog.isShowing());

		openMenu().getContentView().findViewById(R.id.llExit).performClick();
		// The Exit menu item raises the same confirmation as the back key.
		assertEquals("退出确认", dialogText(ShadowDialog.getLatestDialog(), R.id.title));
	}

	@Test
	public void menuUpdateDownloadsNewerVersionAndInstalls() throws Exception {
		openMenu().getContentView().findViewById(R.id.llUpdate).performClick();
		// The menu entry and the About screen's button must lead to the same download and install
		// flow, each checked through the activity that started it.
		installNewerVersion(activity);
	}

	@Test
	public void aboutUpdateDownloadsNewerVersionAndInstalls() throws Exception {
		Activity about = openAbout();
		about.findViewById(R.id.btn_update).performClick();
		installNewerVersion(about);
	}

	@Test
	public void updateRefusesPackageFromOtherSigner() throws Exception {
		openMenu().getContentView().findViewById(R.id.llUpdate).performClick();
		// The mismatched signer must be refused both from the main menu and from the About screen.
		refuseOtherSigner(activity);
		Activity about = openAbout();
		about.findViewById(R.id.btn_update).performClick();
		refuseOtherSigner(about);
	}

	@Test
	public void updateWithSameVersionSaysNewest() throws Exception {
		// This raises the installed versionCode, the same field Constant.getVerCode reads, to 2.
		// The check is then expected to end in the 升级提醒 notice instead of the 更新确认 prompt seen
		// with the default versionCode.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		openMenu().getContentView().findViewById(R.id.llUpdate).performClick();
		waitWhileShowing(ShadowDialog.getLatestDialog());
		assertEquals("升级提醒", dialogText(ShadowDialog.getLatestDialog(), R.id.title));
	}

	private void refuseOtherSigner(Activity from) throws Exception {
		// The first wait is for the version check's progress dialog. The latest dialog after that
		// is the update prompt, whose positive button starts the download.
		waitWhileShowing(ShadowDialog.getLatestDialog());
		// This signature differs from the 0a0b that signDownload always gives the installed app.
		signDownload(from, "0c0d");
		click(ShadowDialog.getLatestDialog(), R.id.positiveButton);
		waitWhileShowing(ShadowDialog.getLatestDialog());
		assertEquals("下载更新失败，请稍后再试!", dialogText(ShadowDialog.getLatestDialog(), R.id.message));
		// No install intent may be sent for a package whose signature differs from the installed
		// one.
		assertNull(shadowOf(from).getNextStartedActivity());
	}

	/* 本程序与下载的安装包在包管理器中的签名 */
	private void signDownload(Activity from, String signature) {
		PackageInfo download = new PackageInfo();
		download.packageName = from.getPackageName();
		download.signatures = new Signature[] { new Signature(signature) };
		// The installed app is always given 0a0b. Passing 0a0b therefore makes the download match
		// its signer, and any other value makes it differ.
		shadowOf(from.getPackageManager()).getInternalMutablePackageInfo(from.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		// Package manager queries on the download path, InvoiceChecker.apk in external storage,
		// now return this PackageInfo instead of reading the file.
		shadowOf(from.getPackageManager()).setPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(), "InvoiceChecker.apk").getPath(), download);
	}

	private void installNewerVersion(Activity from) throws Exception {
		waitWhileShowing(ShadowDialog.getLatestDialog());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("更新确认", dialogText(dialog, R.id.title));
		// Signatures are set before the positive click so that they are in place whenever the
		// download is checked.
		signDownload(from, "0a0b");
		click(dialog, R.id.positiveButton);
		Intent install = null;
		// Polls up to 50 times at 100 ms each, about 5 seconds, idling the main looper every time
		// so that callbacks posted from the download thread run. The loop stops at the first
		// started activity.
		for (int i = 0; i < 50 && install == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(from).getNextStartedActivity();
		}
		File apk = new File(Environment.getExternalStorageDirectory(), "InvoiceChecker.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent must be ACTION_VIEW on the downloaded file, with the package archive
		// MIME type.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update/InvoiceChecker.apk")), Files.readAllBytes(apk.toPath()));
	}

	private void query(String code, String number, String password) throws Exception {
		((EditText) activity.findViewById(R.id.txt_code)).setText(code);
		((EditText) activity.findViewById(R.id.txt_number)).setText(number);
		((EditText) activity.findViewById(R.id.txt_password)).setText(password);
		activity.findViewById(R.id.btn_query).performClick();
		// The latest dialog right after the click is taken as the query's progress dialog; once it
		// closes, the reply has been handled.
		waitWhileShowing(ShadowDialog.getLatestDialog());
	}

	/* 等待后台请求的回调关闭进度框, 最多5秒 */
	private void waitWhileShowing(Dialog progress) throws Exception {
		// Sleeping gives the background request time to finish, and idling runs whatever it posted
		// to the main looper. A dialog that is already closed returns at once.
		for (int i = 0; i < 50 && progress.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private PopupWindow openMenu() {
		key(KeyEvent.KEYCODE_MENU);
		// The popup is not among the activity's views, so it is read from the application shadow's
		// latest popup window.
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	private Activity openAbout() {
		openMenu().getContentView().findViewById(R.id.llAbout).performClick();
		Activity about = startedActivity();
		assertTrue(about instanceof AboutActivity);
		return about;
	}

	private Activity startedActivity() {
		try {
			// Start.open turns the next intent the activity started into a running activity. A
			// missing class becomes an AssertionError, so callers need not declare it.
			return Start.open(shadowOf(activity).getNextStartedActivity());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void key(int keyCode) {
		// Only a key-down event is sent; no matching key-up follows.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private void click(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
	}

	private String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private TextView result() {
		return activity.findViewById(R.id.txt_result);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
