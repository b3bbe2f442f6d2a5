package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): it keeps the game's
 * activity and logs each message sent to the game under the tag "Unity", so a run shows it.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Unity runs it on gameObject; this only logs.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + " " + message);
	}
}
