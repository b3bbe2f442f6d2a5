/*
 * Handles two kinds of broadcast. On the boot-completed broadcast, every message stored by Alarms
 * is read back: expired one-shot entries are dropped, repeating ones are advanced, and the rest
 * are scheduled again. Any other broadcast counts as an alarm firing; its "content" extra becomes
 * a status-bar notification unless this app's package is on top of the running task. Notifications
 * open MainActivity and all share one id, so a newer one replaces an older one still shown.
 */
package com.obvenor.xia_android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.obvenor.activity.MainActivity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver {
	static String TAG = "Xia.AlarmReceiver";

	/**
	 * Asks only for the most recent running task and compares the package of its top activity with
	 * this app's package; an empty task list counts as background and gives false.
	 */
	protected static boolean isTopActivity(Context context) {// 判断程序是否在前台运行
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			Log.d(TAG, "---------------包名-----------" + tasksInfo.get(0).topActivity.getPackageName());
			// 应用程序位于堆栈的顶层
			if (packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
				Log.i(TAG, "程序位于前台运行，将不会触发本地通知");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks up the app_name string and app_icon drawable by name at run time. It then builds a
	 * notification that opens MainActivity when tapped, cancels itself on tap and plays the
	 * default sound. Above HONEYCOMB it uses Notification.Builder, otherwise the older constructor
	 * with setLatestEventInfo.
	 */
	private static void showNotification(Context context, String content) {
		String appName = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// to MainActivity.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
		
		if(UnityCallJava.getAndroidSDKVersion()>Build.VERSION_CODES.HONEYCOMB){
			Notification.Builder notifBuilder = new Notification.Builder(context);
			Resources res = context.getResources();
			notifBuilder.setContentIntent(resultPendingIntent).setSmallIcon(icon).setLargeIcon(BitmapFactory.decodeResource(res, icon)).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(appName).setContentText(content);
			Notification notification = notifBuilder.build();
			notification.defaults = Notification.DEFAULT_SOUND;
			NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Fixed id 1000: notifying again replaces a notification from this receiver still on
			// screen instead of adding a second one.
			notifManager.notify(1000, notification);
		}else{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			final Notification notif = new Notification(icon, appName, System.currentTimeMillis());
			notif.setLatestEventInfo(context, appName, content, resultPendingIntent);
			notif.defaults = Notification.DEFAULT_SOUND;
			nm.notify(1000, notif);
		}
	}
	
	/**
	 * Shows the notification at once, with no foreground check, unlike an alarm broadcast.
	 */
	public static void testNotification(Context context,String message)
	{		
		showNotification(context, message);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "the time is up, start the alarm...");

		String action = intent.getAction();
		// Only the boot broadcast takes this branch; every other intent, including alarm intents
		// that carry no action, goes to the else branch as an alarm firing.
		if (action != null && "" != action && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.i(TAG, TAG + " Boot Completed"); // 开机完成后将检测推送
			// On newer SDKs this is null when nothing has been stored yet, which the null check
			// covers.
			Set<String> set = Alarms.getInstance().getMessage(context);
			if (set != null && set.size() > 0) {
				Iterator<String> it = set.iterator();
				while (it.hasNext()) {
					String str = it.next();
					Log.i(TAG, "device reboot getMessage--->" + str);
					long nowTime = System.currentTimeMillis();
					// Each entry has the form "time,content,repeat"; for "1000,Hi,1" the three
					// getters give 1000, "Hi" and true.
					long alarmTime = Alarms.getInstance().getSPTimer(str);
					String alarmContent = Alarms.getInstance().getSPContent(str);
					boolean alarmIsRepeat = Alarms.getInstance().getSPRepeat(str);
					// A one-shot alarm whose time has passed is done, and is dropped. A repeating one
					// is moved forward by whole days to its next time and saved back.
					if (nowTime > alarmTime) {
						if (!alarmIsRepeat) {
							Alarms.getInstance().removeMessage(context, str);
							continue;
						}
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(alarmTime);
						// Example: stored at 08:00 three days ago and now 10:00 today; a day is
						// added four times, ending at 08:00 tomorrow, the first time not before
						// now.
						while (calendar.getTimeInMillis() < nowTime) {
							calendar.add(Calendar.DAY_OF_MONTH, 1);
						}
						long rewriteTime = calendar.getTimeInMillis();
						// This replaces the stored entry that has the same content, so a later
						// reboot starts from the advanced time.
						Alarms.getInstance().setMessageReWriteTime(context, rewriteTime, alarmContent, alarmIsRepeat ? 1 : 0);// 重新设置下
						alarmTime = rewriteTime;
					}
					// With flag true, setAlarmManager does not store the entry again. Each entry gets
					// its own request code, so that one alarm does not replace another.
					Alarms.getInstance().setAlarmManager(context, AlarmManager.RTC_WAKEUP, Helper.calNotificationIndex(), alarmContent, alarmTime, false, alarmIsRepeat, true);
				}
			}
		} else {
			// Null if the broadcast carries no such extra.
			String content = intent.getStringExtra("content");
			Log.i(TAG, "content is ---" + content);
			if (!isTopActivity(context)) {// 程序位于后台，触发本地通知
				showNotification(context, content);
			}
		}
	}
}
