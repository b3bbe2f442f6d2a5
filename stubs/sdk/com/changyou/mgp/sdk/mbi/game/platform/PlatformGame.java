/*
 * Keeps one shared handle, game info, event log and life-cycle object for the whole process, and
 * hands them out through static getters. Each call that answers wraps a state code and optional
 * data into a JSON object and posts it to the callback that initInActivity stored, so
 * initInActivity has to run first. The account data also needs the configuration that
 * PlatformApplication.onCreate builds. Every logged call prints the current GameInfo fields, so
 * values set there show up in later log lines. The catalogue goes out quoted as a JSON string
 * rather than as an array, and exit with a listener calls onNoExitDialog at once on the calling
 * thread.
 */
package com.changyou.mgp.sdk.mbi.game.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.changyou.mgp.sdk.mbi.game.platform.base.PlatformApplication;
import com.changyou.mgp.sdk.mbi.game.platform.bean.Goods;
import com.changyou.mgp.sdk.mbi.game.platform.interfaces.OnExitListener;
import com.changyou.mgp.sdk.mbi.game.platform.interfaces.PlatformConfigAble;
import com.changyou.mgp.sdk.mbi.game.platform.interfaces.callback.OnGameHandleCallback;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the channel SDK (a sign-in and billing service, not rebuilt here), with just the
 * members the app calls. It logs each call under the tag "SDK" and answers through the activity's
 * callback on the UI thread: login 300 with a new token, logout 200, switchUser 600, goodsData 800
 * with its catalogue, exit 500. It never reports a payment as paid.
 */
public class PlatformGame {
	static final String TAG = "SDK";

	/** goods_register_id values are those of the shipped goods mapping (assets/goods_mapping.json). */
	static final String GOODS = "[{\"goods_id\":\"101\",\"goods_icon\":\"\",\"goods_number\":\"60\","
			+ "\"goods_describe\":\"60 gold\",\"goods_price\":\"6\",\"type\":\"1\",\"goods_register_id\":\"xia.gold.60\",\"goods_name\":\"60 gold\"},"
			+ "{\"goods_id\":\"102\",\"goods_icon\":\"\",\"goods_number\":\"300\",\"goods_describe\":\"300 gold\","
			+ "\"goods_price\":\"30\",\"type\":\"1\",\"goods_register_id\":\"xia.gold.300\",\"goods_name\":\"300 gold\"}]";

	private static final GameHandle gameHandle = new GameHandle();
	private static final GameInfo gameInfo = new GameInfo();
	private static final GameMbiLog gameMbiLog = new GameMbiLog();
	private static final GameLifeCycle gameLifeCycle = new GameLifeCycle();

	public static PlatformConfigAble getConfigAble() {
		return PlatformApplication.configAble;
	}

	public static GameHandle getGameHandle() {
		return gameHandle;
	}

	public static GameInfo getGameInfo() {
		return gameInfo;
	}

	public static GameMbiLog getGameMbiLogAble() {
		return gameMbiLog;
	}

	public static GameLifeCycle getGameLifeCycle() {
		return gameLifeCycle;
	}

	public static class GameHandle {
		private OnGameHandleCallback callback;

		private void print(String call) {
			Log.i(TAG, call + " | " + gameInfo);
		}

		private void answer(Activity activity, int stateCode, final String data) {
			final String result = "{\"state_code\":" + stateCode + (data == null ? "" : ",\"data\":" + data) + "}";
			activity.runOnUiThread(new Runnable() {
				public void run() {
					callback.onCommonResult(result);
				}
			});
		}

		private String account() {
			return "{\"validateInfo\":\"" + UUID.randomUUID() + "\",\"channel_id\":\"" + getConfigAble().getChannelId() + "\"}";
		}

		public void initInActivity(Activity activity, OnGameHandleCallback callback) {
			this.callback = callback;
			print("initInActivity " + activity.getClass().getSimpleName());
		}

		public boolean apiAvailable(int api) {
			return true;
		}

		public void login(Activity activity) {
			print("login");
			answer(activity, 300, account());
		}

		public void logout(Activity activity) {
			print("logout");
			answer(activity, 200, null);
		}

		public void switchUser(Activity activity) {
			print("switchUser");
			answer(activity, 600, account());
		}

		public void goodsData(Activity activity) {
			print("goodsData");
			answer(activity, 800, JSONObject.quote(GOODS));
		}

		public void pay(Activity activity, Goods goods) {
			print("pay " + goods);
		}

		public void exit(Activity activity, OnExitListener listener) {
			print("exit with listener");
			listener.onNoExitDialog();
		}

		public void exit(Activity activity) {
			print("exit");
			answer(activity, 500, null);
		}

		public void tokenVerify(Activity activity, boolean verified) {
			print("tokenVerify " + verified);
		}

		public void gameStarted(Activity activity) {
			print("gameStarted");
		}

		public void replacementOrder(Activity activity) {
			print("replacementOrder");
		}

		public void loginSuccess(Activity activity) {
			print("loginSuccess");
		}

		public void roleCreate(Activity activity) {
			print("roleCreate");
		}

		public void roleUpgrade(Activity activity) {
			print("roleUpgrade");
		}

		public void floatWindow(Activity activity, boolean show) {
			print("floatWindow " + show);
		}

		public void userCenter(Activity activity) {
			print("userCenter");
		}
	}

	public static class GameInfo {
		private String roleId, roleName, roleLevel, serverName, serverId, partyName;
		private String token, token2, gameName, channelOid, gameUid;
		private int balance, vipLevel, roleCreateTime;

		public void setRoleId(String roleId) {
			this.roleId = roleId;
		}

		public void setRoleName(String roleName) {
			this.roleName = roleName;
		}

		public void setRoleLevel(String roleLevel) {
			this.roleLevel = roleLevel;
		}

		public void setServerName(String serverName) {
			this.serverName = serverName;
		}

		public void setServerId(String serverId) {
			this.serverId = serverId;
		}

		public void setPartyName(String partyName) {
			this.partyName = partyName;
		}

		public void setBalance(int balance) {
			this.balance = balance;
		}

		public void setVipLevel(int vipLevel) {
			this.vipLevel = vipLevel;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public void setToken2(String token2) {
			this.token2 = token2;
		}

		public void setGameName(String gameName) {
			this.gameName = gameName;
		}

		public void setChannelOid(String channelOid) {
			this.channelOid = channelOid;
		}

		public void setGameUid(String gameUid) {
			this.gameUid = gameUid;
		}

		public void setRoleCreateTime(int roleCreateTime) {
			this.roleCreateTime = roleCreateTime;
		}

		public String getGameUid() {
			return gameUid;
		}

		public String getChannelOid() {
			return channelOid;
		}

		public String getRoleId() {
			return roleId;
		}

		public String getServerId() {
			return serverId;
		}

		@Override
		public String toString() {
			return "roleId=" + roleId + ", roleName=" + roleName + ", roleLevel=" + roleLevel + ", serverName=" + serverName
					+ ", serverId=" + serverId + ", partyName=" + partyName + ", balance=" + balance + ", vipLevel=" + vipLevel
					+ ", roleCreateTime=" + roleCreateTime + ", token=" + token + ", token2=" + token2 + ", gameName=" + gameName
					+ ", channelOid=" + channelOid + ", gameUid=" + gameUid;
		}
	}

	public static class GameMbiLog {
		public void printGameEvent(Activity activity, String event) {
			Log.i(TAG, "printGameEvent " + event);
		}
	}

	/** The SDK's life-cycle hooks: nothing to do in the stand-in. */
	public static class GameLifeCycle {
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		}

		public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		}

		public void onDestroy(Activity activity) {
		}

		public void onNewIntent(Activity activity, Intent intent) {
		}

		public void onPause(Activity activity) {
		}

		public void onRestart(Activity activity) {
		}

		public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		}

		public void onResume(Activity activity) {
		}

		public void onSaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onStart(Activity activity) {
		}

		public void onStop(Activity activity) {
		}
	}
}
