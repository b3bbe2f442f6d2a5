/*
 * Exposes static entry points that the game side calls to reach platform features. Most methods
 * only package their arguments (nothing, a string, an int, a Bundle or a PushObj) and pass them to
 * Helper.sendMessage, keyed by the ordinal of a Defines.MessageType. What happens next, and on
 * which thread, is decided by whatever consumes that message. The rest answer directly: channel
 * ids read from GssHelper fields, storage, network, SDK and memory queries, a keep-screen-on
 * toggle run on the UI thread, and two helpers that store a string set as one pipe-joined
 * preference string. Methods that read MainActivity.getContext() need that context set before they
 * run.
 */
package com.obvenor.xia_android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager;

import com.obvenor.activity.MainActivity;

import java.util.HashSet;
import java.util.Set;

public class UnityCallJava {

    /**
     * Log tag shared by every method here; it evaluates to "XIA.UnityCallJava".
     */
    static String TAG = "XIA." + UnityCallJava.class.getSimpleName();

    public static void showToolBar() {
        // Each message is identified by the enum constant's ordinal, so reordering the
        // Defines.MessageType constants changes the number sent.
        Helper.sendMessage(Defines.MessageType.MSG_SDKToolbarShow.ordinal(), "");
    }

    public static void hideToolBar() {
        Helper.sendMessage(Defines.MessageType.MSG_SDKToolbarHide.ordinal(), "");
    }

    public static void appExit() {
        // The payload is null here, unlike the empty string sent by login and the toolbar methods,
        // so the consumer sees both forms for argument-less messages.
        Helper.sendMessage(Defines.MessageType.MSG_MainAppExit.ordinal(), null);
    }

    public static void login() {
        Log.i(TAG, "login");
        Helper.sendMessage(Defines.MessageType.MSG_SDKLogin.ordinal(), "");
    }

    public static void loginQQ() {
        Log.i(TAG, "login with qq");
        Helper.sendMessage(Defines.MessageType.MSG_ExtraLoginWithQQ.ordinal(), "");
    }

    public static void loginWx() {
        Log.i(TAG, "login with weixin");
        Helper.sendMessage(Defines.MessageType.MSG_ExtraLoginWithWeixin.ordinal(), "");
    }

    public static void logout() {
        Log.i(TAG, "logout");
        Helper.sendMessage(Defines.MessageType.MSG_SDKLogout.ordinal(), "");
    }

    public static void showUserCenter() {
        Helper.sendMessage(Defines.MessageType.MSG_SDKUserCenter.ordinal(), "");
    }

    public static String getCmbiChannelId() {
        // Reads the static field at call time rather than caching it, so it reflects whatever
        // GssHelper holds at that moment.
        Log.i(TAG, "GssHelper.cmbi_channel_id: " + GssHelper.cmbi_channel_id);
        return GssHelper.cmbi_channel_id;
    }

    public static String getChannelId() {
        Log.i(TAG, "GssHelper.channel_id: " + GssHelper.channel_id);
        return GssHelper.channel_id;
    }

    public static void statisticWithEvent(String evt) {
        Helper.sendMessage(Defines.MessageType.MSG_ThirdStatisticWithEvt.ordinal(), evt);
    }

    public static void paymentWithParameters(String productId, int quantity, String secreteData, String price,
            String realmId, String roleId) {
        Log.i(TAG,
                "paymentWithParameters--->productId:" + productId + ", secreteData:" + secreteData + ", price:" + price
                        + ", realmId:" + realmId + ", roleId:" + roleId);

        // These keys are the names the consumer of MSG_GSSGetOrder reads back, so renaming one
        // here breaks that lookup.
        Bundle data = new Bundle();
        data.putString("productId", productId);
        data.putString("secreteData", secreteData);
        data.putString("price", price);
        data.putString("realmId", realmId);
        data.putString("roleId", roleId);
        Helper.sendMessage(Defines.MessageType.MSG_GSSGetOrder.ordinal(), data);
    }

    /**
     * Always returns the absolute path from Environment.getExternalStorageDirectory(); the mount
     * state from hasSDCard only changes which message is logged.
     */
    public static String getSDCardPath() {
        String sdPath;
        if (!hasSDCard()) {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.i(TAG, "has no SD card, path = " + sdPath);
        } else {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.i(TAG, "has SD card, path = " + sdPath);
        }
        return sdPath;
    }

    public static boolean hasSDCard() {
        // True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY and every
        // other state count as no card.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @SuppressLint("NewApi")
    public static String getfreeDiskSpaceInBytes() {
        // The result is a decimal string, not a number. Double.toString turns 1073741824 available
        // bytes into "1.073741824E9", so the caller must accept scientific notation.
        String freeSize = "0";
        if (hasSDCard()) {
            StatFs statfs = new StatFs(Environment
                    .getExternalStorageDirectory().getPath());
            // reports the number of available bytes
            freeSize = Double.toString(statfs.getAvailableBytes());
        } else {
            ActivityManager am = (ActivityManager) MainActivity.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            freeSize = Double.toString(mi.availMem);
        }
        return freeSize;

    }

    public static int getAndroidSDKVersion() {
        int version = 0;
        try {
            // SDK_INT is already an int, so valueOf boxes it and assignment unboxes the same
            // value, for example 30 on an Android 11 device.
            version = Integer.valueOf(Build.VERSION.SDK_INT);
        } catch (NumberFormatException e) {
            Log.e(e.toString(), null);
        }

        return version;
    }

    public static String _GetDeviceID() {
        // Delegates entirely to Helper.getDeviceIdByMBI and only logs the value it got.
        String deviceID = Helper.getDeviceIdByMBI();
        Log.i(TAG, "_GetDeviceID Called." + deviceID);

        return deviceID;
    }

    public static void verifyActiveCode(String key, String areaId, String characterId, String level) {
        Log.i(TAG, "coupon key = " + key);
        // Missing area, character or level arguments are sent as "0", so the Bundle always carries
        // all four keys; key itself is passed through even when null.
        String areaId_check = (areaId == null) ? "0" : areaId;
        String characterId_check = (characterId == null) ? "0" : characterId;
        String level_check = (level == null) ? "0" : level;
        Bundle data = new Bundle();
        data.putString("key", key);
        data.putString("areaId", areaId_check);
        data.putString("characterId", characterId_check);
        data.putString("level", level_check);
        Helper.sendMessage(Defines.MessageType.MSG_GSSVerifyActiveCode.ordinal(), data);
    }

    public static boolean isWIFI() {
        boolean isW = false;
        // Only the Wi-Fi network type is checked, so a device online over mobile data still
        // returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
            Log.i(TAG, "wifi连接中");
            isW = true;
        } else {
            Log.i(TAG, "没有连接wifi");
            isW = false;
        }
        return isW;
    }

    public static void setRealmId(String realmId) {
        Helper.sendMessage(Defines.MessageType.MSG_SetRealmId.ordinal(), realmId);
    }

    public static void getServerList() {
        Helper.sendMessage(Defines.MessageType.MSG_GSSGetServerList.ordinal(), null);
    }

    public static void onRoleCreated(String serverId, int serverTime, String roleinfo) {
        Log.i(TAG, "onRoleCreated->serverId:" + serverId + "roleinfo: " + roleinfo);
        // When roleinfo is null or empty nothing is sent; the method returns void, so the caller
        // can tell a skipped report from a sent one only through the log.
        if (Helper.isNullOrEmpty(roleinfo)) {
            Log.i(TAG, "onRoleCreated --- roleinfo is null");
            return;
        }

        Log.i(TAG, "onRoleCreated called");
        Bundle data = new Bundle();
        // server_time is stored with putInt, unlike the string fields, so the consumer must read
        // it with getInt.
        data.putString("server_id", serverId);
        data.putInt("server_time", serverTime);
        data.putString("role_info", roleinfo);
        Helper.sendMessage(Defines.MessageType.MSG_OnRoleCreated.ordinal(), data);
    }

    public static void onLoginWithServer(String serverId, String userName, String roleinfo) {
        Log.i(TAG, "onLoginWithServer--->sid: " + serverId + ", uname: " + userName + ", roleinfo: " + roleinfo);
        // Both serverId and roleinfo must be non-empty for the login to be reported; userName is
        // forwarded even if null or empty.
        if (Helper.isNullOrEmpty(serverId)) {
            Log.i(TAG, "onLoginWithServer --- server_id is null");
            return;
        }

        if (Helper.isNullOrEmpty(roleinfo)) {
            Log.i(TAG, "onLoginWithServer --- roleinfo is null");
            return;
        }

        Log.i(TAG, "onLoginWithServer called");
        Bundle data = new Bundle();
        data.putString("server_id", serverId);
        data.putString("user_name", userName);
        data.putString("role_info", roleinfo);
        Helper.sendMessage(Defines.MessageType.MSG_GSSRegLogin.ordinal(), data);
    }

    public static void onRoleChanged(String serverId, String roleinfo) {
        Log.i(TAG, "onRoleChanged->serverId:" + serverId + "roleinfo: " + roleinfo);
        // Only roleinfo is checked here, so server_id may reach the Bundle as null.
        if (Helper.isNullOrEmpty(roleinfo)) {
            Log.i(TAG, "onRoleChanged --- roleinfo is null");
            return;
        }

        Log.i(TAG, "onRoleChanged called");
        Bundle data = new Bundle();
        data.putString("server_id", serverId);
        data.putString("role_info", roleinfo);
        Helper.sendMessage(Defines.MessageType.MSG_OnRoleChanged.ordinal(), data);
    }

    public static void startPush(double startTime, String sound_switch, int shakeOrSound) {
        Log.i(TAG, "打开推送接口，startPush  : " + startTime + " : " + sound_switch + " : " + shakeOrSound);

        // Only shakeOrSound == 1 gives true for the PushObj flag; 0, 2 or any other value gives
        // false. PushObj is an inner class of Defines, so a throwaway Defines instance is built
        // just to create it.
        Helper.sendMessage(Defines.MessageType.MSG_PushStart.ordinal(),
                new Defines().new PushObj(shakeOrSound == 1, startTime, sound_switch));

    }

    public static void stopPush() {
        Log.i(TAG, "关闭推送接口 ，stopPush");
        Helper.sendMessage(Defines.MessageType.MSG_PushEnd.ordinal(), null);
    }

    public static void UpdateClient(String version, String desc, String url) {
        // The platform string is fixed here. UpdateAppSdk takes its arguments as version, url,
        // desc, so url and desc swap places compared with this method's own signature.
        UpdateAppSdk.DoUpateApp("changyou", version, url, desc);
    }

    public static void getBulletinList() {
        Helper.sendMessage(Defines.MessageType.MSG_GSSBulletin.ordinal(), "");
    }

    public static void inviteFriends() {
        Log.i(TAG, "UnityCallJava::inviteFriends");
        Helper.sendMessage(Defines.MessageType.MSG_InviteFriends.ordinal(), null);
    }

    public static void trackLevelEventWithLevel(int level) {
        Log.i(TAG, "UnityCallJava::trackLevelEventWithLevel>>levelInt : " + level);
        // The level travels as a boxed Integer payload rather than a string or Bundle.
        Helper.sendMessage(Defines.MessageType.MSG_TW_TRACKLE.ordinal(), level);
    }

    public static void trackCustomEventWithEventName(String evt) {
        Log.i(TAG, "UnityCallJava::trackCustomEventWithEventName>>eventNameString : " + evt);
        Helper.sendMessage(Defines.MessageType.MSG_TW_TRACKCE.ordinal(), evt);
    }

    /** Editor **/
    public static SharedPreferences.Editor putStringSet(SharedPreferences.Editor editor, String key,
            Set<String> values) {
        // Encodes the set as each element's toString followed by "|", in the set's iteration
        // order; for example {"a","b"} becomes "a|b|", and a null or empty set gives "". Elements
        // must not contain "|" because getStringSet splits on it. This only stages the value, so
        // the caller still has to commit or apply the returned editor.
        String set = "";
        if ((values != null) && !values.isEmpty()) {
            for (Object item : values.toArray()) {
                set += item.toString() + "|";
            }
        }
        editor.putString(key, set);
        return editor;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @SuppressLint("NewApi")
    public static Set<String> getStringSet(SharedPreferences sharedPref, String key, Set<String> defvalue) {
        // An empty or absent value returns defvalue itself, the caller's own object; otherwise a
        // new HashSet is built and defvalue is ignored. Splitting "a||b|" yields "a", "", "b", the
        // empty piece is skipped, and the result is {"a","b"}.
        String str = sharedPref.getString(key, "");
        if (!str.isEmpty()) {
            defvalue = new HashSet<String>();
            for (String item : str.split("\\|")) {
                if (!item.isEmpty())
                    defvalue.add(item);
            }
        }
        return defvalue;
    }

    public static void setAlwaysAwake(final boolean aw) {
        // The context is cast to Activity, so MainActivity.getContext() must return an Activity or
        // this throws ClassCastException. Window flags are changed inside runOnUiThread because
        // the call may arrive on another thread.
        final Activity activity = (Activity) MainActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (aw) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static long getRunMemory() {
        // totalMemory is the heap the JVM currently holds from the system, in bytes, counting used
        // and free parts together; it is not the amount in use.
        return Runtime.getRuntime().totalMemory();
    }
}
