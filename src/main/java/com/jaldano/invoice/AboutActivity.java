/*
 * Shows the about screen with two actions: checking for, downloading and installing a newer build,
 * and attaching an ad banner. The update path runs from the button's POST to the callback
 * listener, which compares the first entry of the server's JSON array against the installed
 * version code. If the server's code is higher, a confirm dialog leads to a background download.
 * The archive is handed to the system installer only after its package name and signatures match
 * the running app. The progress dialog field is shared by every step, and it is first created by
 * the update button.
 */
package com.jaldano.invoice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaldano.invoice.io.HttpConnection;
import com.jaldano.invoice.ui.CustomDialog;
import com.jaldano.invoice.util.Constant;
import com.jaldano.invoice.util.DialogUtil;
import com.jaldano.invoicechecker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class AboutActivity extends Activity  {

	private Button btnUpdate;
        private Button btnAds;
	private static final String LOG_TAG = AboutActivity.class.getSimpleName();
	private HttpConnection httpConnection = new HttpConnection();
	private HttpConnection.CallbackListener callbackListener;
	private ProgressDialog progress;

        /**
         * Set from Constant.getVerCode in onCreate; the server's verCode must be strictly greater
         * than this value for an update to be offered.
         */
        private int currentVerCode = 0;
	private int newVerCode = 0;
	private String newVerName = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
                currentVerCode = Constant.getVerCode(this);

		btnUpdate = findViewById(R.id.btn_update);
                btnAds = findViewById(R.id.btn_ads);

		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://invoice-app.example/invoice";
				Log.i(LOG_TAG, "check update :" + url);
				// callbackListener is only assigned further down in onCreate, but a click can only
				// arrive after onCreate returns, so the listener is set by then.
				httpConnection.post(url, null, callbackListener);
				progress = new ProgressDialog(AboutActivity.this);
				progress.setMessage("正在检查中，请稍候...");
				progress.show();
			}
		});

                btnAds.setOnClickListener(new View.OnClickListener() {
			// Each click initialises the ad SDK again and adds one more banner view over the
			// content; the banner fills the width and is pinned to the bottom right.
			public void onClick(View v) {
				//初始化广告接口
                                //参数：appId, appSecret, 刷新间隔, 调试开关
                                AdManager.init(AboutActivity.this, "YOUR_APP_ID", "YOUR_APP_SECRET", 30, false);

                //实例化LayoutParams(重要)
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

                //设置广告条的悬浮位置
                layoutParams.gravity = android.view.Gravity.RIGHT | android.view.Gravity.BOTTOM; // 这里示例为右下角

                //实例化广告条
                AdView adView = new AdView(AboutActivity.this);

                // 调用Activity的addContentView函数
                AboutActivity.this.addContentView(adView, layoutParams);
			}
		});


		// Expects a JSON array whose first object holds verCode, parsed as an int, and verName. An
		// empty array only closes the progress dialog. For example, verCode "12" against an
		// installed 11 leads to doNewVersionUpdate, while "11" shows the up-to-date dialog.
		callbackListener = new HttpConnection.CallbackListener() {
			public void callBack(String resultValue) {
				progress.setMessage("查询结束");
				progress.dismiss();
				Log.i(LOG_TAG, "返回版本数据:" + resultValue);
				try {
					JSONArray jsonArray = new JSONArray(resultValue);
					if (jsonArray.length() > 0) {
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						try {
							newVerCode = Integer.parseInt(jsonObject.getString("verCode"));
							newVerName = jsonObject.getString("verName");
							Log.i(LOG_TAG, "newVerCode:" + newVerCode + " newVerName:" + newVerName);
							if (newVerCode > currentVerCode) {
								progress.setMessage("发现最新版本号：" + newVerCode + ", 即将自动下载安装!");
								doNewVersionUpdate();
							} else {
                                                                progress.dismiss();
								DialogUtil.showDialog(AboutActivity.this, "升级提醒", "当前已是最新版本, 无需升级，感谢您的支持!");
							}
						} catch (Exception e) {
							// Reached when a key is missing or verCode is not numeric; -1 marks
							// the fetched version as unknown.
							newVerCode = -1;
							newVerName = "";
							DialogUtil.showDialog(AboutActivity.this, "升级提醒", "获取版本信息失败，请稍后再试!");
						}
					}
				} catch (Exception ex) {
					// Reached when the reply cannot be parsed as a JSON array at all.
					Log.e(LOG_TAG, ex.getLocalizedMessage());
					DialogUtil.showDialog(AboutActivity.this, "升级提醒", "获取版本信息失败，请稍后再试!");
				}
			}
		};
	}

	/**
	 * Asks the user to confirm. Cancel only closes this dialog. Confirm reuses the progress
	 * dialog, which the callback already dismissed, as a spinner and starts downFile.
	 */
	private void doNewVersionUpdate() {
		String title = "更新确认";
		String content = "发现新版本，建议执行更新，请您确认!";
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(AboutActivity.this);
		customBuilder.setTitle(title).setMessage(content).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				progress.setMessage("下载文件大概需要60秒左右, 请稍候...");
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				downFile("http://invoice-app.example/InvoiceChecker.apk");
			}
		});
		customBuilder.setIcon(android.R.drawable.ic_menu_help);
		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	/**
	 * Network and file I/O run on a new thread so the UI thread stays free. The archive is always
	 * written to InvoiceChecker.apk in the external storage root, replacing any earlier copy.
	 */
	void downFile(final String url) {
		progress.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					Log.i(LOG_TAG, "get response:" + response);
					HttpEntity entity = response.getEntity();
					// Negative when the server sends no length; it is only used in the progress
					// log.
					long length = entity.getContentLength();
                                        Log.i(LOG_TAG, "get length:" + length);
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
                                        Log.i(LOG_TAG, "begin download:" + url);
					long start = System.currentTimeMillis();
					if (is != null) {

						File file = new File(Environment.getExternalStorageDirectory(), "InvoiceChecker.apk");
						fileOutputStream = new FileOutputStream(file);
						// Copies in 5 KB chunks, and count keeps the running total; a 12,000-byte
						// body is read as 5120, 5120 and 1760 bytes.
						byte[] buf = new byte[5 * 1024];
						int ch = -1;
						int count = 0;

						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
                                                        Log.i(LOG_TAG, "downloading:" + count + "/" + length);
						}
					}
					long end = System.currentTimeMillis();
					fileOutputStream.flush();
					fileOutputStream.close();
                                        Log.i(LOG_TAG, "download finish:InvoiceChecker.apk time:" + (end - start)/1000 + "s");
					// 安装前核对安装包的包名与签名, 与本程序不符则不安装
					PackageInfo newPackage = getPackageManager().getPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(), "InvoiceChecker.apk").getPath(), PackageManager.GET_SIGNATURES);
					Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
					// Arrays.equals needs the same signatures in the same order. Any mismatch
					// throws IOException, so a rejected archive takes the same failure path as a
					// network error and is never opened.
					if (newPackage == null || !getPackageName().equals(newPackage.packageName) || signatures == null || !Arrays.equals(signatures, newPackage.signatures)) {
						throw new IOException("安装包的包名或签名与本程序不符");
					}
					progress.cancel();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The file URI with the package-archive MIME type asks the system package
					// installer to open the saved archive.
					intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "InvoiceChecker.apk")), "application/vnd.android.package-archive");
					startActivity(intent);
				} catch (ClientProtocolException e) {
					Log.e(LOG_TAG, "ClientProtocolException:" + e.getLocalizedMessage());
					downloadFailed();
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException:" + e.getLocalizedMessage());
					downloadFailed();
				} catch (NameNotFoundException e) {
					Log.e(LOG_TAG, "NameNotFoundException:" + e.getLocalizedMessage());
					downloadFailed();
				}
			};
		}.start();
	}

	/* 下载或核对失败: 关闭进度框并告知用户 */
	private void downloadFailed() {
		// Called from the download thread, so the failure dialog is posted to the UI thread with
		// runOnUiThread.
		progress.cancel();
		runOnUiThread(new Runnable() {
			public void run() {
				DialogUtil.showDialog(AboutActivity.this, "升级提醒", "下载更新失败，请稍后再试!");
			}
		});
	}

}
