package com.dalnonix.commentconverter;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it keeps the preference key under which
 * the ad-free time would be stored, and showAdView shows no ad.
 */
public class AdViewFragmentActivity extends FragmentActivity {
	private String mPrefAdDisableTimeKey;

	public void setPrefAdDiableTimeKey(String key) {
		mPrefAdDisableTimeKey = key;
	}

	public void showAdView() {
	}
}
