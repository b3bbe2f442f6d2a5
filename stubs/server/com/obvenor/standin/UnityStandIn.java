package com.obvenor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.obvenor.activity.MainActivity;
import com.obvenor.xia_android.UnityCallJava;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the Unity engine's side of the game (the engine is not rebuilt here). Under
 * Robolectric, with the GSS stand-in serving stubs/gss-files, it starts App and MainActivity from
 * the shipped manifest, then reads Unity's calls, one a line ("login", "getServerList", ...), from
 * the file named by -Dunity.calls, calls the UnityCallJava method of that name with the words as
 * its parameters, waits for the app, and prints what reached Unity, the SDK and Umeng, the toasts
 * and dialogs shown and the number of alarms set.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStandIn {
	private static final String[] SHOWN = { "Unity", "SDK", "Umeng" };
	private int logsPrinted;
	private Object toastPrinted;
	private Object dialogPrinted;
	private int alarmsPrinted;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(UnityStandIn.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		GssStandIn gss = GssStandIn.forApp(RuntimeEnvironment.getApplication(), new File("stubs/gss-files"));
		try {
			// MainActivity is never destroyed: its onDestroy ends the process.
			Robolectric.buildActivity(MainActivity.class).setup();
			settle();
			print();
			for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line.trim());
				Object returned = call(line.trim().split("\\s+"));
				settle();
				if (returned != null) {
					System.out.println("  returned " + returned);
				}
				print();
			}
		} finally {
			gss.stop();
		}
	}

	/** Calls the UnityCallJava method named by the first word, with the others as its parameters. */
	public static Object call(String... words) throws Exception {
		for (Method method : UnityCallJava.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(words[0]) || types.length != words.length - 1) {
				continue;
			}
			Object[] parameters = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String word = words[i + 1];
				parameters[i] = types[i] == int.class ? Integer.valueOf(word)
						: types[i] == double.class ? Double.valueOf(word)
						: types[i] == boolean.class ? (Object) Boolean.valueOf(word) : word;
			}
			return method.invoke(null, parameters);
		}
		throw new IllegalArgumentException("UnityCallJava has no " + words[0] + " with " + (words.length - 1) + " parameters");
	}

	/** Waits until the app's threads have ended and the main looper has run all it holds, delayed tasks too. */
	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (System.currentTimeMillis() < end) {
			main.runToEndOfTasks();
			if (!appThreadsAlive() && main.isIdle() && main.getNextScheduledTaskTime().isZero()) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/** A thread starting the next is still in the group when the next is: no gap between the two. */
	private static boolean appThreadsAlive() {
		Thread[] threads = new Thread[Thread.activeCount() + 16];
		int count = Thread.currentThread().getThreadGroup().enumerate(threads);
		for (Thread thread : Arrays.copyOf(threads, count)) {
			if (thread.getName().matches("Thread-\\d+")) {
				return true;
			}
		}
		return false;
	}

	/** The messages logged under a tag: what reached Unity ("Unity"), the SDK ("SDK") or Umeng ("Umeng"). */
	public static List<String> messages(String tag) {
		return messages(tag, "");
	}

	/** Those of the messages under a tag that start with a prefix. */
	public static List<String> messages(String tag, String prefix) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	private void print() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(logsPrinted, logs.size())) {
			for (String tag : SHOWN) {
				if (tag.equals(item.tag) && item.type >= Log.INFO) {
					System.out.println("  " + tag + ": " + item.msg);
				}
			}
		}
		logsPrinted = logs.size();
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toastPrinted) {
			toastPrinted = ShadowToast.getLatestToast();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		int alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().size();
		if (alarms != alarmsPrinted) {
			alarmsPrinted = alarms;
			System.out.println("  alarms set: " + alarms);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != dialogPrinted && dialog.isShowing()) {
			dialogPrinted = dialog;
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("  dialog: " + (message == null ? "" : message.getText()));
		}
	}
}
