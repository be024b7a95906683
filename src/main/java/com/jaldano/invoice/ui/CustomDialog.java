/*
 * Builds dialogs from one shared layout. The Builder records a title, message, icon and up to two
 * labelled buttons, and create inflates R.layout.dialog, fills those views and installs the layout
 * as the dialog's content. Each call to create makes a new CustomDialog from the Builder's current
 * values.
 */
package com.jaldano.invoice.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldano.invoicechecker.R;

public class CustomDialog extends Dialog {

	/**
	 * theme is the style resource applied to the dialog window; create always passes
	 * R.style.myDialogTheme.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private int icon;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context, R.style.myDialogTheme);
			View layout = dialog.getLayoutInflater().inflate(R.layout.dialog, null);
			((ImageView) layout.findViewById(R.id.icon)).setImageResource(icon);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			((TextView) layout.findViewById(R.id.message)).setText(message);
			// Both buttons come from the layout, and whether each one shows depends only on
			// whether its text was set.
			setButton(dialog, layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		/* 没有文字的按钮不显示 */
		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Null text hides the button, while an empty string still shows it.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// Clicks are passed on with the dialog and the which code. Nothing here dismisses the
			// dialog, so closing it is up to the listener.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
