/*
 * Forwards native SDK and UI events to the Unity object "RootProxy" through UnitySendMessage,
 * which takes object name, method name and a string argument. Login, logout and payment callbacks
 * hide the loading block before notifying Unity, and failure paths also ask MainActivity, via
 * Helper.sendMessage, to show a toast.
 */
package com.obvenor.xia_android;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class JavaCallUnity {

	static String TAG = "XIA." + JavaCallUnity.class.getSimpleName();
	
	public static void androidBack() {
		Log.i(TAG, "androidBack");
		UnityPlayer.UnitySendMessage("RootProxy", "onAndroidBack", "");
	}
	
	public static void  hideLoading() {	
		UnityPlayer.UnitySendMessage("RootProxy", "hideBlock", "");
	}
	
	public static void onActiveSuccess(String msg) {
		UnityPlayer.UnitySendMessage("RootProxy", "didActive", msg);
	}
	
	/**
	 * Failure is reported through the success method with an empty result, so the Unity side must
	 * treat "" as no bulletin.
	 */
	public static void onGetBulletinFailed()
	{
		Log.i(TAG, "onGetBulletinFailed");
		UnityPlayer.UnitySendMessage("RootProxy", "onGetBulletinSuccessWithResult","");
	}
	
	public static void onGetBulletinSuccessWithResult(String msg)
	{
		Log.i(TAG, "onGetBulletinSuccessWithResult");
		UnityPlayer.UnitySendMessage("RootProxy", "onGetBulletinSuccessWithResult", msg);
	}
	
	public static void onGetServerListFailure() {

		UnityPlayer.UnitySendMessage("RootProxy", "onGetServerListFailed", "");
	}
	
	public static void onGetServerListSuccess(String msg) {

		UnityPlayer.UnitySendMessage("RootProxy", "onGetServerListSuccessWithResult", msg);
	}
	
	/**
	 * A stat point is recorded first, then the toast shows the given result or a default text when
	 * it is null or empty; Unity still receives the original result, which may be null.
	 */
	public static void onLoginFailed(String result) {
		
		Helper.sendMessage(Defines.MessageType.MSG_StatPoint.ordinal(), "VerifyResult2");
        if(result != null && !result.equals("")){
        	Helper.sendMessage(Defines.MessageType.MSG_MainShowToastMessage.ordinal(), result);
        }
        else
        	Helper.sendMessage(Defines.MessageType.MSG_MainShowToastMessage.ordinal(), "登录失败，请稍后重试");
        
        hideLoading();
        
		UnityPlayer.UnitySendMessage("RootProxy", "didLoginFailed", result);
	}
	
	public static void onLoginSuccess(String result) {
		
		hideLoading();
		UnityPlayer.UnitySendMessage("RootProxy", "didLoginCallback", result);
	}
	
	public static void onLogoutSuccess() {
		
		hideLoading();
		UnityPlayer.UnitySendMessage("RootProxy", "didLogoutCallback", "");
	}
	
	public static void onPaymentFailed(String msg) {
		
		Helper.sendMessage(Defines.MessageType.MSG_MainShowToastMessage.ordinal(), "支付失败，请稍后重试");
		hideLoading();
		UnityPlayer.UnitySendMessage("RootProxy", "didPaymentFail", msg);
	}
	
	public static void onPaymentSuccess(String orderId) {
		
		hideLoading();
		UnityPlayer.UnitySendMessage("RootProxy", "didPaymentSuccess", orderId);
	}
	
	public static void  showLoading() {
		
		UnityPlayer.UnitySendMessage("RootProxy", "showBlock", "");
	}
}
