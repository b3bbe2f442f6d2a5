/*
 * Schedules notification alarms through AlarmManager, each delivering a broadcast to
 * AlarmReceiver, and records them in the "XIA" preferences. Each message is stored under
 * "setTimerMessage" as a "time,content,repeat" string, with content acting as the key: storing a
 * message drops any entry with the same content. Request codes go into "alarmCodes", and a running
 * counter goes into "alarmCount". The getSP getters split stored entries apart, setAlarmManager
 * schedules and stores, and cancelAlarmManager undoes all of it. AlarmReceiver reads the stored
 * entries on boot to schedule them again.
 */
package com.obvenor.xia_android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Alarms
{
	static String TAG="Xia.Alarms";
    /**
     * Eagerly built single instance; alarmList and alarmCount are therefore shared by every caller
     * in the process.
     */
    private final static Alarms single = new Alarms();
    private Alarms() {}
    public static Alarms getInstance() { return single; }
    /**
     * 5 * 60 * 1000 = 300000 ms, subtracted from RTC_WAKEUP times on matching devices.
     */
    private static final long AHEAD_TIME_MILLIS = 5 * 60 * 1000;
    
    
    /**
     * This list lives only in memory and is empty after a process restart, so the request codes
     * of all alarms set are stored too, and cancelling cancels those as well and clears the stored
     * entries.
     */
    ArrayList<PendingIntent> alarmList=new ArrayList<PendingIntent>();
    /**
     * Mirrors the stored "alarmCount" after each counted setAlarmManager call; reset to 0 by
     * cancelAlarmManager.
     */
    int alarmCount=0;
    
    
    @SuppressLint("SimpleDateFormat")
	private String getPushTimer(long timer) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Log.i(TAG, "获取推送时间：" + sdf.format(new Date(timer)));
        return sdf.format(new Date(timer));
    }
    
    @SuppressLint("SimpleDateFormat")
    private String getPushTimerOnlyTime(long timer)
    {
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    	return sdf.format(new Date(timer));
    }
    
    /**
     * Cancels in two passes: first the PendingIntents held in memory, then intents rebuilt from
     * stored request codes. A rebuilt intent cancels an alarm when its request code and intent
     * match; extras do not take part in the match. Stored codes must parse as ints.
     */
    public void cancelAlarmManager(Context context)
    {
    	if(alarmList.size()>0)
    	{
	    	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	for(PendingIntent pi:alarmList)
	    	{
	    		am.cancel(pi);
	    	}
    	}
    	// Alarms set by an earlier process are cancelled through their stored request codes.
    	SharedPreferences preferences=context.getSharedPreferences("XIA", Context.MODE_PRIVATE);
    	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	for(String code:UnityCallJava.getStringSet(preferences, "alarmCodes", new HashSet<String>()))
    	{
    		am.cancel(PendingIntent.getBroadcast(context,Integer.parseInt(code),new Intent(context, AlarmReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT));
    	}
    	// Removing the stored messages as well means a later reboot schedules nothing again.
    	preferences.edit().remove("alarmCodes").remove("alarmCount").remove("setTimerMessage").commit();
    	// With every alarm cancelled, the next alarm without a code of its own takes request code 1.
    	alarmCount=0;
    	alarmList=new ArrayList<PendingIntent>();
    }
    
   @SuppressLint("NewApi")
   public Set<String> getMessage(Context context) {
    	SharedPreferences preferences=context.getSharedPreferences("XIA", Context.MODE_PRIVATE);
    	Set<String> set=null;
    	if(UnityCallJava.getAndroidSDKVersion()>Build.VERSION_CODES.HONEYCOMB){
	    	Set<String> defaultValues=null;
	    	set=preferences.getStringSet("setTimerMessage", defaultValues);
    	}else{
    		Set<String> defaultValues=new HashSet<String>();
    		set=UnityCallJava.getStringSet(preferences, "setTimerMessage", defaultValues);
    	}
    	return set;
    }
    
    /**
     * Example: "1000,Hi, there,0" gives "Hi, there".
     */
    public String getSPContent(String SP)
    {
    	// The content lies between the first and the last comma, so it may hold commas itself.
    	return SP.substring(SP.indexOf(',')+1, SP.lastIndexOf(','));//以逗号为分隔符，第一个为时间戳，第二个参数为所需要的个性化内容，第三个参数为0时只推送一次，为1时每天固定时间推送
    }
    
    /**
     * Reads the last field: "1" gives true and any other integer gives false, so "1000,Hi,1" is
     * repeating. A field that is not an integer throws NumberFormatException. The length-0 case
     * arises only for a string made of commas alone.
     */
    public boolean getSPRepeat(String SP)
    {
    	boolean isRepeating = true;
    	String[]arr=SP.split(",");//以逗号为分隔符，数组的第一个为时间戳，第二个参数为所需要的个性化内容，第三个参数为0时只推送一次，为1时每天固定时间推送
    	if(arr.length>0)
    	{
    		isRepeating = (1==Integer.valueOf(arr[arr.length-1]));
    	}
    	else
    	{
    		isRepeating=false;
    	}
    	
    	return isRepeating;
    }
    
    /**
     * The first field is parsed as a double and truncated, so "1000.9,Hi,0" gives 1000; the result
     * stays 0 only when split yields no fields.
     */
    public long getSPTimer(String SP)
    {
    	long timer=0;
    	String[]arr=SP.split(",");//以逗号为分隔符，数组的第一个为时间戳，第二个参数为所需要的个性化内容，第三个参数为0时只推送一次，为1时每天固定时间推送
    	if(arr.length>0)
    	{
    		timer=Double.valueOf(arr[0]).longValue();
    	}
    	return timer;
    }

    /**
     * requestCode 0 means "take the next counter value". delta makes timer an offset from now.
     * needRepeat makes the alarm fire daily. flag true skips storing the message. Example: with 2
     * stored in "alarmCount" and requestCode 0, the counter becomes 3 and the alarm uses request
     * code 3.
     */
    public void setAlarmManager(Context context, int type, long requestCode, String content, long timer, boolean delta, boolean needRepeat,boolean flag) 
    {
    	Log.i(TAG,"新建闹钟["+getPushTimerOnlyTime(System.currentTimeMillis())+"]"+"...New AlarmManager Params --- context:" + context + ",type:" + type + ",content:" + content + ",time:" + getPushTimerOnlyTime(timer)+",repeat:"+needRepeat);
        // Alarms without a nonzero requestCode get request codes 1, 2, 3 in creation order. The
        // count is stored, so that a new process does not reuse the code of a live alarm.
        int iNum=0;
        SharedPreferences preferences=context.getSharedPreferences("XIA", Context.MODE_PRIVATE);
        if(needRepeat || requestCode==0)
        {
        	// The counter also advances when needRepeat is set with a nonzero requestCode,
        	// although that code then overrides it.
        	alarmCount=preferences.getInt("alarmCount", 0)+1;
        	preferences.edit().putInt("alarmCount", alarmCount).commit();
        	iNum=alarmCount;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);                 
        if(delta){                                
           // Example: timer 60000 becomes now + 60000, so the alarm fires one minute from now;
           // storing happens after this, so stored times are absolute.
           timer = System.currentTimeMillis() + timer;                                                       
        }       
        if(!flag){                                                  
           // The stored time is taken before the device shift below, so boot rescheduling works
           // from the unshifted time.
           setMessage(context,timer,content,needRepeat?1:0);                                                                       
        }   
        getPushTimer(timer);                                                                         
        // On matching devices, RTC_WAKEUP alarms are moved 5 minutes earlier.
        if("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)){
        	Log.i(TAG,"Xiaomi Device");
	        if(type==AlarmManager.RTC_WAKEUP){    
	        	Intent xiaomiIntent=new Intent();
	        	xiaomiIntent.setAction(intent.getAction());
		        intent=xiaomiIntent;
		        // Example: an alarm due at 10:00:00 is set for 09:55:00.
		        timer=timer-AHEAD_TIME_MILLIS;
	        }                                                      
        }                                                                                                         
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timer);
        intent.putExtra("content", content);
        int request=iNum;
        if(requestCode!=0)
        	request=(int) requestCode;
        // PendingIntents match on request code and intent, not on extras, so each alarm has a
        // request code of its own.
        PendingIntent pi = PendingIntent.getBroadcast(context,request, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with this code has its content extra
        // replaced, and setting an alarm with it replaces the earlier alarm for that code.
        alarmList.add(pi);
        Set<String> codes=UnityCallJava.getStringSet(preferences, "alarmCodes", new HashSet<String>());
        // Stored as a set, so reusing a code adds no duplicate.
        codes.add(String.valueOf(request));
        UnityCallJava.putStringSet(preferences.edit(), "alarmCodes", codes).commit();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(needRepeat){
        	// First firing at the given time, then every INTERVAL_DAY after it.
        	am.setRepeating(type, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        }
        else{
        	am.set(type, calendar.getTimeInMillis(), pi);
        }
    }                                   
   
    @SuppressLint("NewApi")
    public void setMessage(Context context, long timer, String content, int iRepeat) {
    	String str=timer+","+content+","+iRepeat;
    	SharedPreferences preferences=context.getSharedPreferences("XIA", Context.MODE_PRIVATE);
    	Set<String> defaultValues=getMessage(context);
    	Set<String> set=new HashSet<String>();
    	if(defaultValues!=null)
    	{
    		set.addAll(defaultValues);    		
    		if(set.size()>0)
    		{
    			Iterator<String>it=set.iterator();
    			while(it.hasNext())
    			{
    				String item=it.next();
    				if(getSPContent(item).equals(content))
    				{
    					it.remove();
    				}
    			}
    		}
    	}
    	set.add(str);
    	SharedPreferences.Editor edit=preferences.edit();  
    	if(UnityCallJava.getAndroidSDKVersion()>Build.VERSION_CODES.HONEYCOMB){
    		edit.putStringSet("setTimerMessage", set);
    	}else{
    		UnityCallJava.putStringSet(edit, "setTimerMessage", set);
    	}
    	edit.commit();
    }
    
    @SuppressLint("NewApi")
    public void removeMessage(Context context, String SP)
    {
    	Set<String> set=new HashSet<String>(getMessage(context));
    	set.remove(SP);
    	SharedPreferences.Editor edit=context.getSharedPreferences("XIA", Context.MODE_PRIVATE).edit();
    	if(UnityCallJava.getAndroidSDKVersion()>Build.VERSION_CODES.HONEYCOMB){
    		edit.putStringSet("setTimerMessage", set);
    	}else{
    		UnityCallJava.putStringSet(edit, "setTimerMessage", set);
    	}
    	edit.commit();
    }

    @SuppressLint("NewApi")
    public void setMessageReWriteTime(Context context, long timer, String content, int iRepeat)
    {
    	String str=timer+","+content+","+iRepeat;
    	SharedPreferences preferences=context.getSharedPreferences("XIA", Context.MODE_PRIVATE);
    	Set<String> defaultValues=getMessage(context);
    	Set<String> set=new HashSet<String>();
    	if(defaultValues!=null)
    	{
    		set.addAll(defaultValues);    		
    		if(set.size()>0)
    		{
    			Iterator<String>it=set.iterator();
    			while(it.hasNext())
    			{
    				String item=it.next();
    				// The entry with the same content is the one whose time is rewritten.
    				if(getSPContent(item).equals(content))
    				{
    					it.remove();
    				}
    			}
    		}
    	}
    	set.add(str);
    	SharedPreferences.Editor edit=preferences.edit();             
    	if(UnityCallJava.getAndroidSDKVersion()>Build.VERSION_CODES.HONEYCOMB){
    		edit.putStringSet("setTimerMessage", set);
    	}else{
    		UnityCallJava.putStringSet(edit, "setTimerMessage", set);
    	}
    	edit.commit();
    }              
}
