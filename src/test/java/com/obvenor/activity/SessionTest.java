/*
 * Drives MainActivity through UnityStandIn.call against a GssStandIn server on the shipped files.
 * It checks what PlatformGame logs under "SDK", what Unity receives and which dialogs appear.
 * Every test builds and settles the activity first and stops the server afterwards. Messages keep
 * accumulating within a test, so counts include earlier answers. PlatformGame answers login,
 * logout, switchUser and exit with state codes 300, 200, 600 and 500 through the activity's
 * callback, and these codes drive the session paths tested here.
 */
package com.obvenor.activity;

import static com.obvenor.standin.UnityStandIn.call;
import static com.obvenor.standin.UnityStandIn.messages;
import static com.obvenor.standin.UnityStandIn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.changyou.mgp.sdk.mbi.game.platform.PlatformGame;
import com.obvenor.standin.GssStandIn;
import com.obvenor.xia_android.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Logout and account switching, entering a server, statistics, the SDK toolbar and exit, against the GSS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/**
	 * The role as the game sends it; RoleID, Name, LV and ServerNickName come back in the SDK's
	 * log as roleId, roleName, roleLevel and serverName.
	 */
	private static final String ROLE = "{\"RoleID\":\"9527\",\"Name\":\"Hero\",\"LV\":\"10\",\"ServerNickName\":\"Qingyun\"}";
	private GssStandIn gss;
	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		// The server has to be up before the activity is built, and settle() lets the launch work
		// finish.
		gss = GssStandIn.forApp(RuntimeEnvironment.getApplication(), new File("stubs/gss-files"));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
	}

	@After
	public void stop() {
		gss.stop();
	}

	@Test
	public void logoutThenLoginGoesThroughTheSdkLogoutAndSwitchingVerifiesTheNewAccount() throws Exception {
		call("login");
		settle();
		call("logout");
		settle();
		// One didLogoutCallback after logging out; because of it, the next login takes the other
		// path.
		assertEquals(1, messages("Unity", "RootProxy.didLogoutCallback").size());

		// The login after a logout goes to the SDK's logout, whose 200 clears the switch.
		call("login");
		settle();
		// At this point SDK login is still 1 and SDK logout is 1, and its 200 answer brings
		// Unity's second didLogoutCallback. Only the login that follows reaches the SDK's login
		// again.
		assertEquals(1, messages("SDK", "login ").size());
		assertEquals(1, messages("SDK", "logout ").size());
		assertEquals(2, messages("Unity", "RootProxy.didLogoutCallback").size());
		call("login");
		settle();
		assertEquals(2, messages("SDK", "login ").size());
		assertEquals(2, messages("Unity", "RootProxy.didLoginCallback").size());

		// The SDK's own account switch (600) verifies the new account's token with GSS.
		PlatformGame.getGameHandle().switchUser(activity);
		settle();
		assertEquals(3, messages("Unity", "RootProxy.didLogoutCallback").size());
		List<String> logins = messages("Unity", "RootProxy.didLoginCallback");
		assertEquals(3, logins.size());
		// PlatformGame gives each account answer a fresh random validateInfo, so the login after
		// the switch differs from the one before it.
		assertFalse(logins.get(2).equals(logins.get(1)));
		// 600 leaves the switch armed: the next login goes to the SDK's logout again.
		call("login");
		settle();
		assertEquals(2, messages("SDK", "logout ").size());
	}

	@Test
	public void enteringAServerReportsTheGameStartOncePerLoginAndRolesToTheSdk() throws Exception {
		call("login");
		settle();
		// Entering the same server twice in one login reports gameStarted only once. No roleCreate
		// goes out, because no ClickCreateRole event came first.
		call("onLoginWithServer", "1", "hero", ROLE);
		call("onLoginWithServer", "1", "hero", ROLE);
		settle();
		assertEquals(1, messages("SDK", "gameStarted ").size());
		String started = messages("SDK", "gameStarted ").get(0);
		assertTrue(started.contains("roleId=9527, roleName=Hero, roleLevel=10, serverName=Qingyun, serverId=1,"));
		assertTrue(messages("SDK", "roleCreate ").isEmpty());

		// The creation time given here reaches the SDK as roleCreateTime.
		call("onRoleCreated", "2", "1700000000", "{\"RoleID\":\"9528\",\"Name\":\"Newbie\",\"LV\":\"1\"}");
		call("onRoleChanged", "2", "{\"RoleID\":\"9528\",\"LV\":\"2\"}");
		call("setRealmId", "7");
		settle();
		assertEquals(1, messages("SDK", "roleCreate ").size());
		String created = messages("SDK", "roleCreate ").get(0);
		assertTrue(created.contains("roleId=9528, roleName=Newbie, roleLevel=1,"));
		assertTrue(created.contains("roleCreateTime=1700000000"));
		// onRoleChanged sent no Name, yet roleUpgrade shows Newbie: the name from onRoleCreated is
		// kept and only the level changes, to 2.
		assertTrue(messages("SDK", "roleUpgrade ").get(0).contains("roleId=9528, roleName=Newbie, roleLevel=2,"));
		// The realm set by setRealmId reaches the SDK as serverId=7 in loginSuccess.
		assertTrue(messages("SDK", "loginSuccess ").get(0).contains("serverId=7,"));
	}

	@Test
	public void statisticsReachTheSdkEventLogAndUmeng() throws Exception {
		call("login");
		settle();
		// The mbi event goes to the SDK's event log under its EventID.
		call("statisticWithEvent", "{\"SDK\":\"mbi\",\"EventID\":\"ClickCreateRole\",\"Parameters\":[]}");
		call("statisticWithEvent", "{\"SDK\":\"umeng\",\"EventID\":\"level_up\",\"parameters\":{\"level\":\"11\",\"server\":\"1\"}}");
		call("statisticWithEvent", "{\"SDK\":\"umeng\",\"EventID\":\"no_parameters\"}");
		assertTrue(messages("SDK").contains("printGameEvent ClickCreateRole"));
		// Umeng entries 0 and 1 are the launch messages. After them, only the event with
		// parameters is logged, as a map; the event without parameters logs nothing.
		assertEquals(Arrays.asList("onEvent level_up {level=11, server=1}"), messages("Umeng").subList(2, messages("Umeng").size()));

		// ClickCreateRole arms the role report that follows the login to a game server.
		call("onLoginWithServer", "1", "hero", ROLE);
		settle();
		assertEquals(1, messages("SDK", "roleCreate ").size());
	}

	@Test
	public void toolbarAndUserCentreGoToTheSdk() throws Exception {
		call("showToolBar");
		call("hideToolBar");
		call("showUserCenter");
		List<String> sdk = messages("SDK");
		List<String> calls = new ArrayList<String>();
		for (String message : sdk.subList(sdk.size() - 3, sdk.size())) {
			// Each SDK line is the call, then " | " and the GameInfo fields; cutting at " |" keeps
			// only the call.
			calls.add(message.substring(0, message.indexOf(" |")));
		}
		assertEquals(Arrays.asList("floatWindow true", "floatWindow false", "userCenter"), calls);
	}

	@Test
	public void appExitConfirmsWithTheExitTextAndItsOkEndsTheGame() throws Exception {
		call("appExit");
		settle();
		// The exit text supplies the title, the message and the cancel label. The activity keeps
		// running until the positive button is clicked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("退出游戏", shadowOf(dialog).getTitle().toString());
		assertEquals("确定要退出游戏吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theBackKeyExitsThroughTheSdkWhoseResult500EndsTheGame() throws Exception {
		activity.onBackPressed();
		settle();
		// Only the exit without a listener logs "exit |"; the listener form logs "exit with
		// listener |". PlatformGame answers it with 500, which finishes the activity.
		assertEquals(1, messages("SDK", "exit |").size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anExitTextWithFewerThanFourPartsShowsNoDialog() {
		// Three comma-separated parts, one short of the four the exit dialog takes, so nothing is
		// shown.
		Helper.showConfirmDialog("退出游戏,确定要退出游戏吗？,确定");
		assertNull(ShadowDialog.getLatestDialog());
	}
}
