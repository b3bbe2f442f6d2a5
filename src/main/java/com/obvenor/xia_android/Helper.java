/*
 * Static helpers for the Android side of the game: reading manifest meta-data and app info,
 * building and scheduling local push notifications through Alarms, loading per-channel goods
 * mappings from assets or over HTTP, showing an exit confirmation dialog, and checking for a
 * forced client update on a background thread. Most methods depend on helperContext, so it must be
 * set before they are called; killTheGame and showConfirmDialog also need it to be an Activity.
 * Push plans are built as lists of string maps by pushPlanQueue and calculateDispatchingPlan, then
 * handed to alarmPush2Push, which schedules each entry. Notification ids come from one shared
 * counter that cleanNotificationIndex resets.
 */
package com.obvenor.xia_android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvenor.activity.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

static String TAG = "XIA." + Helper.class.getSimpleName();	
	
/**
 * Shared context for meta-data, assets, system services, alarms and dialogs; it stays null until
 * assigned, and every method that reads it fails until then.
 */
public static Context helperContext = null;
	
/**
 * calNotificationIndex starts counting from this base, so the first id handed out is 10002221.
 */
private static long notificationIdBaseValue = 10002220;
private static long currentNotificationIdValue = 0;
	
/**
 * Built once by showConfirmDialog and reused afterwards, so later calls can show it again but
 * cannot change its texts.
 */
static AlertDialog exitDialog = null;
	
//读取meta-data
public static String GetSettingWithMetadata(String key) {

	// An empty or null key short-circuits to "", the same value returned for a missing entry.
	if (isNullOrEmpty(key)) {
		return "";
	}
	
	return getMetaDataValue(helperContext, key); //相关的部分在AndroidManifest.xml
}	

/**
 * Calendar.DATE moves by whole days in the default time zone and rolls over month and year ends,
 * so adding 1 day to 31 December gives 1 January.
 */
public static long addPushDay(long time, int day) {
	
	Calendar ca = Calendar.getInstance();
	ca.setTime(new Date(time));
	ca.add(Calendar.DATE, day);
	
	return ca.getTimeInMillis();
}

/**
 * Each map needs "time" and "index" holding decimal longs, as written by pushPlanQueue, because
 * Long.parseLong throws on anything else, including null. A null or empty list schedules nothing.
 */
public static void alarmPush2Push(List<HashMap<String, String>> alarmPushArrayList) {
	
	if (alarmPushArrayList != null && alarmPushArrayList.size() > 0) {
		for (HashMap<String, String> map : alarmPushArrayList) {
			String title = map.get("title");
			String content = map.get("content");
			String time = map.get("time");
			String index = map.get("index");
			
			//推送
			insertAlarmPushQueue(title, content, Long.parseLong(time), Long.parseLong(index));
		}
	}
}

/**
 * A zero counter means "not started", so the first call after a reset seeds it from the base;
 * every later call returns the next id, giving consecutive ids across all plans until
 * cleanNotificationIndex.
 */
public static long calNotificationIndex() {	
	if (currentNotificationIdValue == 0) {
		currentNotificationIdValue = notificationIdBaseValue;
	}
	return ++ currentNotificationIdValue;
}

/**
 * Builds dayCount extra entries at time plus 1, 2, ... dayCount days, each taking a fresh
 * notification id, so with dayCount 10 ten alarms are planned at the same clock time on the ten
 * following days.
 */
public static List<HashMap<String, String>> calculateDispatchingPlan(int dayCount, long time, String title, String content) {
	
	List<HashMap<String, String>> dayList = new ArrayList<HashMap<String,String>>();
	
	for(int index = 1; index <= dayCount; index++) {
		
		long dayTime = addPushDay(time, index);
		Log.i(TAG, "当前推送[" + content + ", day-" + index + "]命中时间：" + Helper.getPushTimer(dayTime, false));
		HashMap<String, String> dayMap = new HashMap<String, String>();
		dayMap.put("title", title);
		dayMap.put("content", content);
		dayMap.put("time", String.valueOf(dayTime));
		dayMap.put("index", String.valueOf(calNotificationIndex()));
		dayList.add(dayMap);
	}
	
	return dayList;
}

/**
 * After a reset the next calNotificationIndex call starts again at base plus one.
 */
public static void cleanNotificationIndex() {
	currentNotificationIdValue = 0;
}

public static void clearAlarmNotification() {
	
	//清除定时推送
	Alarms.getInstance().cancelAlarmManager(Helper.helperContext);
}

public static String getAppName(PackageManager packageManager, Application app) {
	
	// Stays null when the package lookup fails; the error is only logged.
	String applicationName = null;
	try {
		PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
		applicationName = packageInfo.applicationInfo.loadLabel(
				packageManager).toString();
		Log.d(TAG, "appName--->" + applicationName);

	} catch (final PackageManager.NameNotFoundException e) {
		Log.e(TAG, "", e);
	}
	
	return applicationName;
}

public static String getDeviceId() {
	
	// Falls back in order: telephony device id, then Build.SERIAL, then the Wi-Fi MAC address,
	// moving on only when the earlier value is null or empty.
	TelephonyManager tm = (TelephonyManager)Helper.helperContext.getSystemService(Context.TELEPHONY_SERVICE); 
	String deviceId = tm.getDeviceId();
	Log.d(TAG, "getDeviceId = tm.getDeviceId() =" + deviceId);
	if (isNullOrEmpty(deviceId)) {
		deviceId = Build.SERIAL;
		if (isNullOrEmpty(deviceId)) {
			WifiManager wifi= (WifiManager)Helper.helperContext.getSystemService(Context.WIFI_SERVICE);
			deviceId = wifi.getConnectionInfo().getMacAddress();
		}
	}
	
	return deviceId;	
}

public static String getDeviceIdByMBI() {
	
	return MainActivity.getMBIDeviceId();
}

public static HashMap<String,Object> getGoodsMappingCacheMap(String goodsMappingUseChannels, boolean useCDN, String currentChannelID, String file, String baseUrl)
{  	
	HashMap<String,Object> goodsMappingCacheMap = null;
	// Null is returned both for missing arguments and when the current channel is not listed, so
	// callers must treat null as "no mapping".
	if (isNullOrEmpty(goodsMappingUseChannels) || isNullOrEmpty(currentChannelID) || isNullOrEmpty(file)) {
		return goodsMappingCacheMap;
	}
	Log.d(TAG, "getGoodsMappingCacheMap ---> channels : " + goodsMappingUseChannels + ", useCDN : " + useCDN + ", channelId : " + currentChannelID);
	
	//判断是否需要goodsMapping
	String[] filterChannelIDArray = goodsMappingUseChannels.split(",");
	Boolean isNeed = false;
	// The channel list is split on commas without trimming, so an entry written as " 12" will not
	// match "12".
	for (String channeldID : filterChannelIDArray) {
		if (channeldID.equals(currentChannelID)) {
			isNeed = true;
		}
	}
	
	if (isNeed) {
		
		//读取goodsmapping文件
		String jsonString = useCDN ? readRemoteJson(baseUrl, file) : readLocalJson(Helper.helperContext, file);
		goodsMappingCacheMap = parseGoodMapping(jsonString, currentChannelID);		
	}
	return goodsMappingCacheMap;
}

/**
 * Returns null rather than throwing when the key is absent; getString converts non-string values
 * to their text form.
 */
public static String getJsonDataValue(JSONObject currentVersionsObject, String name) throws JSONException {
	
	String stringValue = null;
	if (currentVersionsObject.has(name)) {
		stringValue = currentVersionsObject.getString(name);
	}
	return stringValue;
}

private static String getMetaDataValue(Context context, String key) 
{
	PackageManager pm = context.getPackageManager();
     
	Object value = null;
    try
    {
        ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if(app != null && app.metaData != null) {
        	value = app.metaData.get(key);
        }
        
    } catch (PackageManager.NameNotFoundException e) {
    	Log.e(TAG, "", e);
    } 
     
    // A missing key or failed lookup yields ""; String.valueOf also turns non-string meta-data
    // such as integers into text.
    if (value == null) {
    	value = "";
    }	
    return String.valueOf(value);
}

@SuppressLint("SimpleDateFormat") 
public static String getPushTimer(long timer,  boolean time) {
	
	String format = "yyyy-MM-dd HH:mm:ss";

	// With time set only the clock part is shown, for example "08:30:00" instead of a full date
	// and time.
	if (time) {
		format = "HH:mm:ss";
	}
	
	SimpleDateFormat sdf = new SimpleDateFormat(format);

	Date date = new Date(timer);
	
	return sdf.format(date);
}

public static String getVersionName(PackageManager packageManager, Application app) {
	
	String versionName = null;
	try {
		PackageInfo packageInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
		versionName = packageInfo.versionName;
		Log.d(TAG, "versionName--->" + versionName);

	} catch (final PackageManager.NameNotFoundException e) {
		Log.e(TAG, "", e);
	}
	return versionName;
}

private static void insertAlarmPushQueue(String title, String content, long time, long index) {
	
	Log.i(TAG, "insertPushQueue---title: " + title + ", content: " + content + ", time: " + time + ", index: " + index);
	
	// Each entry becomes a wake-up alarm at an absolute wall-clock time, keyed by its notification
	// id.
	Alarms.getInstance().setAlarmManager(Helper.helperContext, AlarmManager.RTC_WAKEUP, index, content, time, false, false, false);
}

public static boolean isNullOrEmpty(String string) {

	// The length check covers the same case as equals(""), so a string is empty by either test.
	if (string == null || string.equals("") ||  string.length() == 0) {
		return true;
	}
	return false;	
}

public static void killTheGame() {
	// Notifies MainActivity first, then closes the activity 300 ms later on the calling thread's
	// Looper; new Handler() requires that thread to have one.
	sendMessage(Defines.MessageType.MSG_PushResume.ordinal(), null);
	new Handler().postDelayed(new Runnable() {
		
		@Override
		public void run() {
		((Activity)Helper.helperContext).finish();
		}
	}, 300);
}

/**
 * Returns null for empty input, but an empty map when the JSON fails to parse or no entry in
 * "channels" matches; if several entries match, later ones overwrite keys from earlier ones.
 */
private static HashMap<String, Object> parseGoodMapping(String jsonString, String channelId) {
	
	if (Helper.isNullOrEmpty(jsonString) || Helper.isNullOrEmpty(channelId)) {
		return null;
	}
	HashMap<String, Object> map = new HashMap<String, Object>();	
	try {
		JSONObject jsonObj = new JSONObject(jsonString);		
		if(jsonObj.has("channels")) {
			
			JSONArray channels = jsonObj.getJSONArray("channels");
			for (int i = 0; i < channels.length(); i++) {
				
				JSONObject channelObj = channels.getJSONObject(i);
				String name = channelObj.getString("channel");
				if (name.equals(channelId)) {
					// The "mapping" value is read as text and parsed again, so it may be a nested
					// object or a string holding JSON.
					String mapping = channelObj.getString("mapping");
					Log.d(TAG, mapping);
					
					JSONObject mappingObj = new JSONObject(mapping);
					Iterator<String> keys = mappingObj.keys();
					
		            while( keys.hasNext() ){
		                String key = keys.next();
		                map.put(key, mappingObj.get(key));
		            }
					Log.d(TAG, map + "");
				}
			}				
		}	    
	} catch (JSONException e) {
		Log.e(TAG, "", e);
	} 
	return map;
}

/**
 * doubleTime is seconds from now: 90.5 adds 90500 ms to the current time. With dayPush one entry
 * plus ten daily repeats are returned, 11 maps in all with consecutive ids.
 */
public static List<HashMap<String, String>> pushPlanQueue(String title, String content, double doubleTime, boolean dayPush) {
	
	long time = (long)(doubleTime * 1000 + System.currentTimeMillis());
	
	Log.i(TAG, "当前推送[" + content + "]命中时间：" + Helper.getPushTimer(time, false));
	List<HashMap<String, String>> alarmPushArrayList = new ArrayList<HashMap<String,String>>();
	HashMap<String,String> alarmPushMap = new HashMap<String,String>();		
	alarmPushMap.put("title", title);
	alarmPushMap.put("content", content);
	alarmPushMap.put("time", String.valueOf(time));
	alarmPushMap.put("index", String.valueOf(Helper.calNotificationIndex()));
	alarmPushArrayList.add(alarmPushMap);
	
	if (dayPush) {
		//日推
		List<HashMap<String, String>> day10List = Helper.calculateDispatchingPlan(10, time, title, content);
		alarmPushArrayList.addAll(day10List);
	}			
	return alarmPushArrayList;
}

public static String readLocalJson(Context context, String file) {   

    // Returns null when context or file is missing and "" when reading fails, so callers see the
    // two cases apart.
    String local = "";
    if (context != null && !isNullOrEmpty(file)) {
		try (InputStream in = context.getResources().getAssets().open(file)) {
            // The buffer is sized from available() and filled by a single read, which relies on
            // asset streams reporting their full length.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            local = new String(buffer, "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "", e);
			local = "";
	    }
    } else {
    	local = null;
    }
    
    return local;
}
    
public static String readRemoteJson(String baseUrl, String file) {
	
	String jsonStr;
	// Null means missing arguments; "" covers a non-200 status, a null response or any HTTP error.
	// The URL is baseUrl followed directly by file, so any separator must already be in one of
	// them.
	if (isNullOrEmpty(baseUrl) || isNullOrEmpty(file)) {
		jsonStr = null;		
	} else {
		HttpGet httpRequest = new HttpGet(baseUrl + file);
		// Both connect and read time out after 2000 ms, keeping a slow server from stalling the
		// caller for long.
		httpRequest.getParams().setParameter("http.connection.timeout",2000);
		httpRequest.getParams().setParameter("http.socket.timeout",2000);	
		try{
		    DefaultHttpClient httpclient = new DefaultHttpClient();
		    HttpResponse httpResponse = httpclient.execute(httpRequest);	 
		    
		    if (httpResponse != null) {
		    	
			    int statusCode = httpResponse.getStatusLine().getStatusCode();
			    if (statusCode == 200) {				    	
			    	HttpEntity entity = httpResponse.getEntity();
			    	jsonStr = EntityUtils.toString(entity,"UTF-8");		    
			    } else {
			    	jsonStr = "";
			    }
		    } else {
		    	Log.d(TAG, "get remote goods mapping file failure, http response is null");
		    	jsonStr = "";
		    }		    	    
		} catch(ClientProtocolException e){
			Log.d(TAG, "get remote goods mapping file failure, http exception");
			Log.e(TAG, "", e);
			jsonStr = "";
		} catch(IOException e){
			Log.d(TAG, "get remote goods mapping file failure, http exception");
			Log.e(TAG, "", e);
			jsonStr = "";
		}	        
	}
	return jsonStr;
}

public static void sendMessage(int code,Object obj) {
	
	// The message is handed straight to MainActivity.handleMessage on the calling thread instead
	// of being posted to a Handler queue.
	Message mMessage = new Message();
	mMessage.what = code;
	mMessage.obj = obj;
	MainActivity.handleMessage(mMessage);
}

public static void showConfirmDialog(String content) {
	
	if (isNullOrEmpty(content)) {
		Log.d(TAG, "Helper.showConfirmDialog param content is null");
		return;
	}
	
	// Content is "title,message,positive,negative"; fewer than four parts shows nothing. Only
	// exactly four parts make the positive button end the game; with more parts that button just
	// closes the dialog.
	final String[] contentArray = content.split(",");
	final int contentLength = contentArray.length;
	if (contentArray.length < 4) {
		Log.d(TAG, "Helper.showConfirmDialog param content error, less 4");
		return;
	}
	String title = contentArray[0];
	String message = contentArray[1];
	String positive = contentArray[2];
	String negative = contentArray[3];
	
	if (exitDialog == null) {
		AlertDialog.Builder builder = new AlertDialog.Builder(helperContext);
		builder.setTitle(title); //标题
		builder.setMessage(message); //提示内容
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			
			  @SuppressLint("NewApi") 
			  public void onClick(DialogInterface dialog, int which) { 
			  if (contentLength == 4) {
				  killTheGame();	
			  }
		 }
		});
		
		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			
			  public void onClick(DialogInterface dialog, int which) {
			  }
			 });
		exitDialog = builder.create();
	}	
	// Calling again while the dialog is visible does nothing, so repeated requests never stack
	// dialogs.
	if(!exitDialog.isShowing()) {
		exitDialog.show();
	}	
}

public static void updateGame(String localVersion) {
	
	String url = GetSettingWithMetadata("ServerList_Url");
	Log.i(TAG, "client version check, svrlist url:" + url);
	// The prefix keeps everything up to and including the last ".com". The suffix starts at the
	// dot that ends "serverlist.", so a URL ending in "serverlist.7" gives ".7" and a check path
	// ending in "/clientversion.7".
	String prefixUrl = url.substring(0, url.lastIndexOf(".com") + 4);
	Log.i(TAG, "client version check, prefixLink:" + prefixUrl);
	String suffixChannelId = url.substring(url.lastIndexOf("serverlist.") + 10, url.length());
	Log.i(TAG, "client version check, suffixChannel:" + suffixChannelId);
	String checkUrl = prefixUrl + "/clientversion" + suffixChannelId;
	updateGameIn(checkUrl, localVersion);
}

public static void updateGame(String checkUrl, String localVersion) {
	
	updateGameIn(checkUrl, localVersion);
}

private static void updateGameIn(String checkUrl, final String localVersion) {
	
	Log.i(TAG, "client version check start...");
	// The timestamp query makes every request URL different, which keeps caches from returning an
	// older version file.
	final String newUrl = checkUrl + "?t=" + System.currentTimeMillis();
	Log.i(TAG, "client version check, checkUrl:" + newUrl);
	// The network call runs on a new thread because it blocks; its results are only logged or
	// passed to UpdateAppSdk.
	new Thread(new Runnable() {
		@Override
		public void run() {
			HttpGet httpRequest = new HttpGet(newUrl);
			String jsonStr = null;
			try{
			   DefaultHttpClient httpclient = new DefaultHttpClient();
			   HttpResponse httpResponse = httpclient.execute(httpRequest);
			   
			   if (httpResponse != null) {
				   
				   int statusCode = httpResponse.getStatusLine().getStatusCode();
				   if (statusCode == 200) {	
					   
					   HttpEntity entity = httpResponse.getEntity();
					   jsonStr = EntityUtils.toString(entity,"UTF-8");	
					   Log.i(TAG, "clientversion httpResponse -- " + jsonStr);
					   try {
						JSONObject obj = new JSONObject(jsonStr);
						String currentVersions = getJsonDataValue(obj, "CurrentVersion");						
						// An update is considered only when the server's CurrentVersion differs
						// from localVersion; VersionList is itself a JSON text keyed by version
						// name, and only the entry named like CurrentVersion is used.
						if (!localVersion.equals(currentVersions)) {
							String versionList = getJsonDataValue(obj, "VersionList");							
							JSONObject currentVersionsObject = new JSONObject(versionList);
							Iterator<String> versions = currentVersionsObject.keys();
							
				            while( versions.hasNext() ){
				                String versionName = versions.next();
				                
				                if (versionName.equals(currentVersions)) {
				                	String updateInfo = getJsonDataValue(currentVersionsObject, versionName);
				                	if (!isNullOrEmpty(updateInfo)) {
						                JSONObject jsonObj = new JSONObject(updateInfo);
						                String updateDesc = jsonObj.getString("UpdateDesc");
						                String downloadUrl = jsonObj.getString("DownloadUrl");
						                String isForce = jsonObj.getString("IsForceUpdate");
						                // Boolean.valueOf is true only for "true" in any letter
						                // case, so any other IsForceUpdate value skips the update.
						                Boolean isForceUpdate = Boolean.valueOf(isForce);
						                if (isForceUpdate) {
						                	UpdateAppSdk.DoUpateApp("changyou", versionName, downloadUrl, updateDesc);
						                }
				                	}
				                }
				            }
						} else {
							//已是最新版本
						}
						
					} catch (JSONException e) {
						Log.d(TAG, "version check failure, json exception");
						Log.e(TAG, "", e);
					} 
				   } else {
					   Log.d(TAG, "version check failure, StatusCode is " + statusCode);
				   }
			   } else {
				   Log.d(TAG, "version check failure, http response is null");
			   }
			}catch(ClientProtocolException e){
				Log.d(TAG, "version check failure, http exception");	
				Log.e(TAG, "", e);
			}catch(IOException e){
				Log.d(TAG, "version check failure, http exception");
				Log.e(TAG, "", e);
			}
		}
	}).start();
}
}
