/*
 * Lets the user enter an invoice code, number and password, posts them to a remote query servlet
 * through HttpConnection, and shows the verdict taken from the reply in the result field. The
 * query reply goes to the callback assigned at the end of onCreate. The menu's update item uses
 * its own callback, which compares a remote version code with the installed one. When a newer
 * version is confirmed, downFile saves the package on a worker thread, checks its package name and
 * signatures against the running app, and only then opens the installer. The progress field is
 * replaced on every request, and each callback dismisses whichever dialog is current.
 */
package com.jaldano.invoice;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.jaldano.invoice.io.HttpConnection;
import com.jaldano.invoice.io.HttpConnection.CallbackListener;
import com.jaldano.invoice.ui.CustomDialog;
import com.jaldano.invoice.util.Constant;
import com.jaldano.invoice.util.DialogUtil;
import com.jaldano.invoicechecker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceActivity extends Activity {
	private static final String LOG_TAG = InvoiceActivity.class.getSimpleName();
	private EditText txtCode;
	private EditText txtNumber;
	private EditText txtPassword;
	private EditText txtResult;
	private Button btnQuery;
	private Button btnReset;
	/**
	 * One connection object is shared by the invoice query and the update check.
	 */
	private HttpConnection httpConnection = new HttpConnection();
	/**
	 * The query click reads this field when it fires, and onCreate assigns it before returning, so
	 * the listener passed to post is always the one built below.
	 */
	private HttpConnection.CallbackListener callbackListener;
	/**
	 * Holds the most recently created progress dialog; both callbacks, doNewVersionUpdate and
	 * downFile operate on this current instance rather than on the one that existed when a request
	 * started.
	 */
	private ProgressDialog progress;
	
	private PopupWindow menuWindow;
	private LayoutInflater inflater;
	private View menuLayout;
	private LinearLayout llAbout;
	private LinearLayout llUpdate;
	private LinearLayout llMore;
	private LinearLayout llExit;
	/**
	 * True while the popup menu is showing; onKeyDown uses it to decide whether the menu or back
	 * key closes the menu or does something else.
	 */
	private boolean isMenuDisplay = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        txtCode = findViewById(R.id.txt_code);
        txtNumber = findViewById(R.id.txt_number);
        txtPassword = findViewById(R.id.txt_password); 
        txtResult = findViewById(R.id.txt_result);
        
        btnQuery = findViewById(R.id.btn_query);       
        btnReset = findViewById(R.id.btn_reset); 
        txtResult.setTextColor(Color.BLACK);
        btnQuery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(LOG_TAG, "SERVER_URL:http://www.gxds.gov.cn:8080/fpcx/servlet/FapiaoSearchServlet");
				String code = txtCode.getText().toString().trim();
				String number = txtNumber.getText().toString().trim();
				String password = txtPassword.getText().toString().trim();
				
				// Fields are checked in the order code, number, password, and only the first empty
				// one is reported; clearing it also removes text that was only whitespace, since
				// trim reduced it to length zero.
				if (code.length() == 0) {
					txtCode.getText().clear();
					String title = "查询失败";
					String content = "非常抱歉, 发票代码不能为空!";
					DialogUtil.showDialog(InvoiceActivity.this, title, content);
				} else if (number.length() == 0) {
					txtNumber.getText().clear();
					String title = "查询失败";
					String content = "非常抱歉, 发票号码不能为空!";
					DialogUtil.showDialog(InvoiceActivity.this, title, content);
				} else if (password.length() == 0) {
					txtPassword.getText().clear();
					String title = "查询失败";
					String content = "非常抱歉, 发票密码不能为空!";
					DialogUtil.showDialog(InvoiceActivity.this, title, content);
				} else {
	            	// These keys are the form parameter names the query servlet receives; the
	            	// trimmed values are sent.
	            	HashMap<String, String> params = new HashMap<String, String>();
					params.put("fpcode", code);
					params.put("fpnumber", number);
					params.put("fppass", password);
					
					httpConnection.post("http://www.gxds.gov.cn:8080/fpcx/servlet/FapiaoSearchServlet", params, callbackListener);
					
					progress = new ProgressDialog(InvoiceActivity.this);
		            progress.setMessage("正在查询中，请稍候...");
		            txtResult.setText("正在查询中，请稍候...");
		            progress.show();					
				}	    
			}
		});
		btnReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = txtCode.getText().toString().trim();
				String number = txtNumber.getText().toString().trim();
				String password = txtPassword.getText().toString().trim();
				String title = "清空确认";
				String content = "您确认要清空以上录入信息吗?";
				
				// The confirmation appears only when at least one field holds non-blank text; if
				// all three are blank the click does nothing and the result text is left as it is.
				boolean isEmpty = code.length()==0 && number.length()==0 && password.length()==0;
				
				if (!isEmpty) {
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(
							InvoiceActivity.this);
					customBuilder.setTitle(title)
							.setMessage(content)
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											txtCode.getText().clear();
											txtNumber.getText().clear();
											txtPassword.getText().clear();
											// The result field is emptied and then refilled with
											// the help text in black, restoring the state it had
											// before any query coloured it red or blue.
											txtResult.getText().clear();
											txtResult.setTextColor(Color.BLACK);
											txtResult.setText(R.string.lbl_result_help);
											dialog.dismiss();
										}
									});
					customBuilder.setIcon(android.R.drawable.ic_menu_help);
					Dialog dialog = customBuilder.create();
					dialog.show();
				}
			}
		});
        
        // Receives the raw query reply, closes the progress dialog, and classifies the reply as
        // not found, unrecognised, or a result to display.
        callbackListener = new HttpConnection.CallbackListener() {

			public void callBack(String returnValue) {
				progress.setMessage("查询结束");
				progress.dismiss();
				
				Log.i(LOG_TAG, "返回数据:" + returnValue);
				// A reply containing this marker means the invoice number is unknown to the
				// server, and it is shown in red with a warning to the user.
				if (returnValue.indexOf("该组号码不存在") != -1) {
					String msg = "查询失败:该组号码不存在，请索取真实发票或向税务机关举报!";
					txtResult.setTextColor(Color.RED);
					txtResult.setText(msg);
				} else {
					// 取第一个与第二个全角逗号之间的查询结果
					int startIndex = returnValue.indexOf("，") + 1;
					// The result is the text between the first and second full-width commas. For
					// the reply "A，B，C" the first comma is at 1, startIndex becomes 2, the search
					// from 3 finds the comma at 3, and the shown text is "B". If there is no first
					// comma, startIndex becomes 0 and the text runs from the start up to the first
					// comma found after index 1.
					int endIndex = returnValue.indexOf("，", startIndex + 1);
					if (endIndex == -1) {
						// 返回数据中没有两个全角逗号, 不是查询结果(如出错页面)
						txtResult.setTextColor(Color.RED);
						txtResult.setText("查询失败:无法识别服务器返回的数据，请稍后再试!");
						return;
					}
					// A full-width period is appended before the text is shown in blue with the
					// success prefix.
					String msg = returnValue.substring(startIndex, endIndex) + "。";					
					txtResult.setTextColor(Color.BLUE);
					txtResult.setText("查询成功:" + msg);
				}
			}
		};
		
    }
    
    /* 按下键盘按键  */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the popup, and each opening inflates the layout again and attaches
		// fresh listeners to the new views.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!isMenuDisplay) {
				// 获取LayoutInflater实例
				inflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// 这里调用inflate方法解析定义好的布局文件（menu.xml），
				// 第一个参数是待解析的布局文件，
				// 第二个参数是指定该布局的父组件，这里传空，
				menuLayout = inflater.inflate(R.layout.menu, null);
				// 这里的弹出窗口大小可以根据定义的布局内容进行适当的调整，
				// 但是程序这样写不是最佳的，因为若屏幕分辨率发生变化对界面影响不好。
				menuWindow = new PopupWindow(menuLayout, this
						.getWindowManager().getDefaultDisplay().getWidth(), 350);
				menuWindow.showAtLocation(menuLayout, Gravity.CENTER, 20, 470);
				menuWindow.showAsDropDown(menuLayout);

				// 为弹出窗口实现监听类
				llAbout = menuLayout.findViewById(R.id.llAbout);
				llUpdate = menuLayout
						.findViewById(R.id.llUpdate);
				llMore = menuLayout.findViewById(R.id.llMore);
				llExit = menuLayout.findViewById(R.id.llExit);

				// Each menu item marks itself pressed and the other three normal before acting,
				// and every item closes the popup and resets isMenuDisplay.
				llAbout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						llAbout.setBackgroundResource(R.drawable.bg_button_pressed);
						llUpdate.setBackgroundResource(R.drawable.bg_button_normal);
						llMore.setBackgroundResource(R.drawable.bg_button_normal);
						llExit.setBackgroundResource(R.drawable.bg_button_normal);					
						menuWindow.dismiss();

						isMenuDisplay = false;
						
						Intent intent = new Intent(InvoiceActivity.this, AboutActivity.class);
						startActivity(intent);
					}
				});

				llUpdate.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						llAbout.setBackgroundResource(R.drawable.bg_button_normal);
						llUpdate.setBackgroundResource(R.drawable.bg_button_pressed);
						llMore.setBackgroundResource(R.drawable.bg_button_normal);
						llExit.setBackgroundResource(R.drawable.bg_button_normal);
						
						// A listener is built for each update check, so the shared query callback
						// is not changed.
						CallbackListener listener = new CallbackListener() {
							
							public void callBack(String returnValue) {
								progress.setMessage("查询结束");
								progress.dismiss();
								// The installed version code, as returned by Constant.getVerCode,
								// is compared with the one the server reports.
								int currentVersionCode = Constant.getVerCode(InvoiceActivity.this);
								Log.i(LOG_TAG, "返回版本数据:" + returnValue);								
								try {
									// The reply must be a JSON array whose first element has
									// verCode and verName; an empty array shows nothing beyond
									// closing the progress dialog, and text that is not a JSON
									// array falls to the outer catch.
									JSONArray jsonArray = new JSONArray(returnValue);								
									if (jsonArray.length() > 0) {
										JSONObject jsonObject = jsonArray.getJSONObject(0);
										try {
											// verCode arrives as a string and is parsed; a missing
											// key or non-numeric value is caught by the inner
											// handler, which shows the same failure message as the
											// outer one.
											int newVersionCode = Integer.parseInt(jsonObject.getString("verCode"));
											String newVersionName = jsonObject.getString("verName");
											Log.i(LOG_TAG, "newVerCode:" + newVersionCode + " newVerName:" + newVersionName);	
											// Only a strictly greater code starts an update; an
											// equal or lower code shows the up-to-date notice.
											if (newVersionCode > currentVersionCode) {
												// The dialog was already dismissed above, but this
												// instance keeps the message, and downFile shows the
												// same instance again once the user confirms.
												progress.setMessage("发现最新版本号：" + newVersionCode + ", 即将自动下载安装!");
												doNewVersionUpdate();
											} else {
												progress.dismiss();
												String title = "升级提醒";
									    		String content = "当前已是最新版本, 无需升级，感谢您的支持!";
									    		DialogUtil.showDialog(InvoiceActivity.this, title, content);
											}
										} catch(Exception ex) {
											DialogUtil.showDialog(InvoiceActivity.this, "升级提醒", "获取版本信息失败，请稍后再试!");
										}	
										
									}
								} catch(Exception ex) {
									Log.e(LOG_TAG, ex.getLocalizedMessage());
									DialogUtil.showDialog(InvoiceActivity.this, "升级提醒", "获取版本信息失败，请稍后再试!");
								}							
							}
						};
						// The version check sends no parameters; the reply is handled by the
						// listener built above.
						httpConnection.post("http://updates.example/invoice", null, listener);
						
						progress = new ProgressDialog(InvoiceActivity.this);
			            progress.setMessage("正在检查中，请稍候...");
			            progress.show();
			            
						// The popup is closed only after the request has been handed off and the
						// progress dialog shown.
						menuWindow.dismiss();			
						isMenuDisplay = false;						
					}
				});

				llMore.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						llAbout.setBackgroundResource(R.drawable.bg_button_normal);
						llUpdate.setBackgroundResource(R.drawable.bg_button_normal);
						llMore.setBackgroundResource(R.drawable.bg_button_pressed);
						llExit.setBackgroundResource(R.drawable.bg_button_normal);				
						menuWindow.dismiss();
						isMenuDisplay = false;
						
						Intent intent = new Intent(InvoiceActivity.this, AdvertisementActivity.class);
						startActivity(intent);
					}
				});

				llExit.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						llAbout.setBackgroundResource(R.drawable.bg_button_normal);
						llUpdate.setBackgroundResource(R.drawable.bg_button_normal);
						llMore.setBackgroundResource(R.drawable.bg_button_normal);
						llExit.setBackgroundResource(R.drawable.bg_button_pressed);
						menuWindow.dismiss();
						isMenuDisplay = false;
						exitQuery();
					}
				});
				
				// Set only after all four listeners are attached, so the next menu key press takes
				// the dismiss branch.
				isMenuDisplay = true;
			} else {
				menuWindow.dismiss();
				isMenuDisplay = false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open menu first; only when no menu is showing does it ask whether to
			// exit.
			if (isMenuDisplay) {
				menuWindow.dismiss();
				isMenuDisplay = false;
			} else {
				exitQuery();
			}
		}
		// False is returned for every key, so this method never reports an event as handled.
		return false;
	}
    
    /**
     * Confirming ends the whole process with System.exit(0) rather than finishing the activity,
     * while cancelling only closes the dialog.
     */
    private void exitQuery() {    	
		String title = "退出确认";
		String content = "您确认要退出本软件吗?";
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(
				InvoiceActivity.this);
		customBuilder
				.setTitle(title)
				.setMessage(content)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 强行退出系统
								System.exit(0);
							}
						});
		customBuilder.setIcon(android.R.drawable.ic_menu_help);
		Dialog dialog = customBuilder.create();
		dialog.show();    	
    }
    
    /**
     * Asks before downloading; on confirmation it reuses the current progress dialog as a spinner
     * and starts downFile, and cancelling leaves the app unchanged.
     */
    private void doNewVersionUpdate() {
    		String title = "更新确认";
    		String content = "发现新版本，建议执行更新，请您确认!";
    		CustomDialog.Builder customBuilder = new CustomDialog.Builder(
    				this);
    		customBuilder
    				.setTitle(title)
    				.setMessage(content)
    				.setNegativeButton("取消",
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog,
    									int which) {
    								dialog.cancel();
    							}
    						})
    				.setPositiveButton("确定",
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog,
    									int which) {
    					            progress.setMessage("下载文件大概需要60秒左右, 请稍候...");
    					            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    					            downFile("http://updates.example/InvoiceChecker.apk");
    							}
    						});
    		customBuilder.setIcon(android.R.drawable.ic_menu_help);
    		Dialog dialog = customBuilder.create();
    		dialog.show();     	
    }
    
    /**
     * The progress dialog is shown on the calling thread, and the HTTP request, file writing and
     * package checks all run on a new thread so the UI is not blocked.
     */
    void downFile(final String url) {
		progress.show();
		// 启动新线程来下载软件
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					Log.i(LOG_TAG, "get response:" + response);
					HttpEntity entity = response.getEntity();
					// The content length can be negative when the server does not report it; it is
					// used only in the progress log lines.
					long length = entity.getContentLength();
					Log.i(LOG_TAG, "get length:" + length);
					InputStream is = entity.getContent();
					FileOutputStream fos = null;
					Log.i(LOG_TAG, "begin download:" + url);
					long start = System.currentTimeMillis();		
					if (is != null) {

						// The package is always written to the same name in the external storage
						// root, replacing any earlier download.
						File file = new File(
								Environment.getExternalStorageDirectory(),
								"InvoiceChecker.apk");

						fos = new FileOutputStream(file);

						// Reads in 5 KB chunks and writes exactly the number of bytes each read
						// returned, so a short final chunk is not padded.
						byte[] buf = new byte[5 * 1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fos.write(buf, 0, ch);
							count += ch;
							Log.i(LOG_TAG, "downloading:" + count + "/" + length);
						}			
					}
					long end = System.currentTimeMillis();
					fos.flush();
					fos.close();
					Log.i(LOG_TAG, "download finish:InvoiceChecker.apk time:" + (end - start)/1000 + "s");
					
					// 安装前核对安装包的包名与签名, 与本程序不符则不安装
					PackageInfo newPackage = getPackageManager().getPackageArchiveInfo(new File(
							Environment.getExternalStorageDirectory(),
							"InvoiceChecker.apk").getPath(), PackageManager.GET_SIGNATURES);
					// Signatures of the running app are compared with those in the downloaded
					// archive; Arrays.equals needs the same count, order and contents.
					Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
					// A null archive, a different package name or differing signatures raise an
					// IOException, which goes to the IOException handler below, so the installer
					// is never started for a mismatched file.
					if (newPackage == null || !getPackageName().equals(newPackage.packageName)
							|| signatures == null || !Arrays.equals(signatures, newPackage.signatures)) {
						throw new IOException("安装包的包名或签名与本程序不符");
					}
					
					// The progress dialog is closed before the installer opens, since nothing more
					// is reported after this point.
					progress.cancel();
					
					// 下载完成后安装应用程序
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Viewing the file with the package-archive MIME type hands it to the system
					// installer.
					intent.setDataAndType(Uri.fromFile(new File(
							Environment.getExternalStorageDirectory(),
							"InvoiceChecker.apk")),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} catch (ClientProtocolException e) {
					// Each failure type is logged with its own prefix, then all three go through
					// downloadFailed, so the user always sees the same message.
					Log.e(LOG_TAG, "ClientProtocolException:" + e.getLocalizedMessage());
					downloadFailed();
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException:" + e.getLocalizedMessage());
					downloadFailed();
				} catch (NameNotFoundException e) {
					Log.e(LOG_TAG, "NameNotFoundException:" + e.getLocalizedMessage());
					downloadFailed();
				}
			}
		}.start();

	}  
	
	/* 下载或核对失败: 关闭进度框并告知用户 */
	private void downloadFailed() {
		// Called from the download thread; the progress dialog is cancelled there, and the failure
		// message is posted to the UI thread with runOnUiThread.
		progress.cancel();
		runOnUiThread(new Runnable() {
			public void run() {
				DialogUtil.showDialog(InvoiceActivity.this, "升级提醒", "下载更新失败，请稍后再试!");
			}
		});
	}
}
