/*
 * Shows a message dialog built through CustomDialog's builder, with the given title and text, an
 * info icon, and one positive button that cancels the dialog.
 */
package com.jaldano.invoice.util;

import android.content.Context;
import android.content.DialogInterface;

import com.jaldano.invoice.ui.CustomDialog;

public class DialogUtil {

	public static void showDialog(Context context, String title, String content) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
		customBuilder
		.setTitle(title)
		.setMessage(content)
		.setPositiveButton("关闭",
				 new DialogInterface.OnClickListener() 
		       {
		           @Override
		           public void onClick(DialogInterface dialog,int which)
		           {
		               // Cancelling is the button's only action, so the dialog closes and nothing
		               // is reported back to the caller.
		               dialog.cancel();
		           }
		       });
		customBuilder.setIcon(android.R.drawable.ic_menu_info_details);
		CustomDialog customDialog = customBuilder.create();
		customDialog.show();
	}



}
