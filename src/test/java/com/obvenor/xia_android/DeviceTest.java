/*
 * Checks UnityCallJava's local notifications, alarm storage across reboots and processes, device
 * queries and the keep-screen-on flag, with Robolectric's system service shadows as the system.
 * Each test builds MainActivity first, so calls that act on the current activity have one. Alarms
 * are listed and fired by hand through ShadowAlarmManager, and settle() lets the receivers run
 * before notifications are read.
 */
package com.obvenor.xia_android;

import static com.obvenor.standin.UnityStandIn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.WindowManager;

import com.changyou.mgp.sdk.mbi.game.platform.PlatformGame;
import com.obvenor.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Local notifications, device queries, keeping the screen on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/**
	 * One day in milliseconds, 86,400,000; the daily alarms are spaced by it.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private Application app;
	private MainActivity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void launch() throws Exception {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// Shadow of the app's AlarmManager, used to list, fire and count scheduled alarms.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void startPushSetsOneAlarmOrElevenADayApartAndStopPushCancelsThem() {
		long now = System.currentTimeMillis();
		// A delay of 60 seconds with type 0 sets a single alarm 60,000 ms ahead, within one
		// second.
		UnityCallJava.startPush(60, "体力已回满", 0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(now + 60000, alarms.getScheduledAlarms().get(0).getTriggerAtMs(), 1000);

		// Type 1 adds eleven alarms, for today and ten more days. The first alarm sits at index 0,
		// so these are indices 1 to 11. For example, day 3 expects now + 3,600,000 + 3 ×
		// 86,400,000, within two hours.
		UnityCallJava.startPush(3600, "今日奖励已刷新", 1);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(12, scheduled.size());
		for (int day = 0; day <= 10; day++) {
			assertEquals(now + 3600000 + day * DAY, scheduled.get(day + 1).getTriggerAtMs(), 2 * 3600000);
		}

		// stopPush removes every alarm, the one-shot and the daily ones alike.
		UnityCallJava.stopPush();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aFiredAlarmNotifiesOnlyWhenTheAppIsNotInFront() throws Exception {
		UnityCallJava.startPush(60, "体力已回满", 0);
		// Firing while the app is not in front posts a notification titled "Xia" with the push
		// text and the app_icon drawable.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		settle();
		assertEquals(1, notifications().size());
		assertEquals("Xia", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("体力已回满", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()),
				notifications().get(0).getSmallIcon().getResId());

		// Making MainActivity the top task puts the app in front. The alarm fired now adds
		// nothing, so the first notification still carries the earlier text.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		UnityCallJava.startPush(120, "商店已刷新", 0);
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		settle();
		assertEquals("体力已回满", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	/** The system drops every alarm, then tells the app that it has booted. */
	private void reboot() throws Exception {
		// Cancelling through AlarmManager empties the schedule, so after the broadcast only what
		// Alarms stored can bring the alarms back.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
	}

	@Test
	public void afterEachBootStoredAlarmsAreSetAgainOnceAndPastOneShotsAreDropped() throws Exception {
		long now = System.currentTimeMillis();
		UnityCallJava.startPush(600, "体力已回满,快来领取", 0);
		// A negative delay puts this one-shot ten minutes in the past, and it must not come back
		// after a boot.
		UnityCallJava.startPush(-600, "商店已刷新", 0);
		// This entry, set three days and ten minutes back, comes back moved by whole days to the
		// first time after now: now − 3 days − 10 min + 4 days = now − 10 min + 1 day. It is
		// matched at index 1, within an hour.
		Alarms.getInstance().setAlarmManager(app, 0, 0, "每日签到", now - 3 * DAY - 600000, false, true, false);
		// Two boots in a row must give the same two alarms and two stored messages, never
		// duplicates.
		for (int boot = 1; boot <= 2; boot++) {
			reboot();
			List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
			assertEquals(2, scheduled.size());
			assertEquals(2, Alarms.getInstance().getMessage(app).size());
			assertEquals(now + 600000, scheduled.get(0).getTriggerAtMs(), 1000);
			assertEquals(now - 600000 + DAY, scheduled.get(1).getTriggerAtMs(), 3600000);
		}
		// This text contains a comma and must come back whole from storage.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		settle();
		assertEquals("体力已回满,快来领取", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void alarmsOfTwoProcessesKeepTheirOwnCodesAndStopPushCancelsAllForGood() throws Exception {
		long now = System.currentTimeMillis();
		Alarms.getInstance().setAlarmManager(app, 0, 0, "体力已回满", now + 60000, false, false, false);
		Alarms.getInstance().setAlarmManager(app, 0, 0, "商店已刷新", now + 120000, false, false, false);
		// A new process: what Alarms keeps in memory starts empty.
		Alarms.getInstance().alarmList = new ArrayList<PendingIntent>();
		Alarms.getInstance().alarmCount = 0;
		// Even though alarmCount restarted at 0, the third alarm replaces neither earlier one.
		// Three are scheduled, so each has its own request code.
		Alarms.getInstance().setAlarmManager(app, 0, 0, "每日签到", now + 180000, false, true, false);
		assertEquals(3, alarms.getScheduledAlarms().size());

		// stopPush cancels the earlier process's alarms too, even though they are not in
		// alarmList. The boot after it restores none, so the stored ones are gone as well.
		UnityCallJava.stopPush();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		reboot();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void deviceQueriesAnswerFromTheSdkGssAndDevice() {
		assertEquals("4001", UnityCallJava.getChannelId());
		assertEquals("2001", UnityCallJava.getCmbiChannelId());
		// The device id is the one the SDK's config gives.
		assertEquals(PlatformGame.getConfigAble().getDeviceId(), UnityCallJava._GetDeviceID());
		assertEquals(35, UnityCallJava.getAndroidSDKVersion());
		assertTrue(UnityCallJava.getRunMemory() > 0);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's StatFs block size is 4,096 bytes, so 250 available blocks give 250 × 4,096
		// = 1,024,000. The answer uses the available blocks, not the 400 free ones (1,638,400),
		// and is printed as a double.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 250);
		assertTrue(UnityCallJava.hasSDCard());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), UnityCallJava.getSDCardPath());
		assertEquals("1024000.0", UnityCallJava.getfreeDiskSpaceInBytes());

		// With no card mounted, the answer becomes the available memory instead: 1,500,000,000
		// prints as "1.5E9", since Java writes doubles of 10^7 and above in E notation.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 1500000000L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertFalse(UnityCallJava.hasSDCard());
		assertEquals("1.5E9", UnityCallJava.getfreeDiskSpaceInBytes());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network makes isWIFI true; the same network disconnected makes it
		// false.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(UnityCallJava.isWIFI());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(UnityCallJava.isWIFI());
	}

	@Test
	public void setAlwaysAwakeKeepsTheScreenOnUntilFalse() {
		// The flag is set on the current activity's window and cleared again by false.
		UnityCallJava.setAlwaysAwake(true);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		UnityCallJava.setAlwaysAwake(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
