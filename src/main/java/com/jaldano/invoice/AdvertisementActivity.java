/*
 * Shows one ad banner: the ad layout becomes the content, and a new AdView is added to its
 * adViewLayout container.
 */
package com.jaldano.invoice;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.jaldano.invoicechecker.R;

import net.youmi.android.AdView;

public class AdvertisementActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad);
		LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
		adViewLayout.addView(new AdView(this));
	}
}
