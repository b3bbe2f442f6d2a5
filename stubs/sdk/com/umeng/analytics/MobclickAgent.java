package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Umeng's statistics agent (the served 6.0.1 lacks updateOnlineConfig): it logs what
 * the app reports under the tag "Umeng" and sends nothing.
 */
public class MobclickAgent {
	static final String TAG = "Umeng";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig");
	}

	public static void setDebugMode(boolean debugMode) {
		Log.i(TAG, "setDebugMode " + debugMode);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> parameters) {
		Log.i(TAG, "onEvent " + eventId + " " + new TreeMap<String, String>(parameters));
	}

	/**
	 * Empty here, unlike Umeng, where onResume and onPause time the app's sessions.
	 */
	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
