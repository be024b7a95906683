// Stand-in for the youmi ad SDK's AdView: a plain solid banner with the word 广告, showing no real ads.
package net.youmi.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("广告");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0xC0, 0x30, 0x30));
		setPadding(0, 16, 0, 16);
	}
}
