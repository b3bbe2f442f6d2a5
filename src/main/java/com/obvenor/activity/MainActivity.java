/*
 * Hosts the Unity player activity and connects it to the PlatformGame SDK, a GssHelper backend
 * client and MobclickAgent analytics. onCreate loads metadata settings into static fields, builds
 * the GssHelper and then calls InitSDK. After that, game-side requests arrive as Message objects
 * in the static handleMessage, and SDK results come back to onCommonResult as JSON carrying a
 * state_code. Login runs from MSG_SDKLogin through state 300 into verifyToken and
 * gss.didLoginSucceeded, then through MSG_GSSLoginSuccess into verifyResultProcess; payment pairs
 * MSG_GSSGetOrder and MSG_SDKPayment with the goods list cached on state 800. The Activity
 * lifecycle callbacks other than onCreate are forwarded to the SDK's lifecycle object.
 */
package com.obvenor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.by.pal5.UnityPlayerNativeActivity;
import com.changyou.mgp.sdk.mbi.game.platform.PlatformGame;
import com.changyou.mgp.sdk.mbi.game.platform.bean.Goods;
import com.changyou.mgp.sdk.mbi.game.platform.interfaces.OnExitListener;
import com.changyou.mgp.sdk.mbi.game.platform.interfaces.PlatformConfigAble;
import com.changyou.mgp.sdk.mbi.game.platform.interfaces.callback.OnGameHandleCallback;
import com.obvenor.xia_android.Base64;
import com.obvenor.xia_android.Defines;
import com.obvenor.xia_android.GssHelper;
import com.obvenor.xia_android.Helper;
import com.obvenor.xia_android.JavaCallUnity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so the static handlers read whatever the latest onCreate stored;
 * implementing OnGameHandleCallback lets InitSDK register this activity to receive SDK results in
 * onCommonResult.
 */
public class MainActivity extends UnityPlayerNativeActivity implements OnGameHandleCallback{
	private static final String TAG = "Xia";
    /**
     * Set to this activity in onCreate; every SDK call below casts it to Activity, so no handler
     * may run before onCreate has stored it.
     */
    private static Context sContext = null;
    private static String appName = null;
    private static String gameName = null;
    private static MainActivity instance;
    /**
     * This setting, the next two and svrUrlPrefix are handed to Helper.getGoodsMappingCacheMap
     * each time the goods list is cached.
     */
    private static String useMappingChannels = null;
    private static Boolean useMappingFromCDN = null;
    private static String useMappingFileName = null;
    /**
     * Prefix read from the Server_Prefix setting and prepended to both the ClientVersion_Url and
     * the ServerList_Url settings.
     */
    private static String svrUrlPrefix = null;
    /**
     * Format string that MSG_GSSGetServerList fills with the game version and the channel ID.
     */
    private static String svrListReqUrl = null;
    /**
     * Text for the confirm dialog that MSG_MainAppExit shows when the SDK reports it has no exit
     * dialog of its own.
     */
    private static String exitContent = null;
    
    /**
     * Created empty in onCreate and filled by setRoleInfo under ServerId, ServerRealmName,
     * ServerNickName, LV, RoleName and RoleId; getRoleInfo answers "0" for any key not yet stored.
     */
    private static Bundle bundleRoleInfo = null;
    
    /**
     * Set by MSG_SDKLogout and state 600, cleared by state 200; while set, the next MSG_SDKLogin
     * goes through switchUser or logout instead of a plain login.
     */
    private static Boolean isSwitchAccount = false;
    /**
     * One-shot flag set by MSG_OnRoleCreated or a ClickCreateRole mbi event and cleared by
     * setChannelRoleCreate; it is unboxed there, so it relies on onCreate having set it to false.
     */
    private static Boolean evtIsCreateRole;
    /**
     * Set by MSG_SDKLogin and states 200 and 600; MSG_GSSRegLogin calls gameStart only while it is
     * true, and gameStart clears it, so gameStarted is reported once per login.
     */
    private static Boolean loginState = false;
    /**
     * Comma-separated host list from the Jump_Urls setting; MSG_GSSGetServerList turns each host
     * into one backup server-list URL.
     */
    private static String backupUrls = null;
    private String gssAppId = null;
    
    public static Handler mHandler=null;
    /**
     * Taken from server_time in MSG_OnRoleCreated and reused by MSG_LoginWithServerSuccessInGame;
     * it starts at 0 after onCreate.
     */
    private static int roleCreatedTime = 0;
    private static String gameVersion = null;
    private static boolean debugMode = false;
    
    private static GssHelper gss;
    /**
     * Token, uid and extend values from MSG_GSSLoginSuccess; verifyResultProcess copies them into
     * the SDK game info as token, game UID and channel OID.
     */
    private static String mToken = null;
    private static String mUID = null;
    private static String mOID = null;
    
    /**
     * Stays null until the first state 800; MSG_SDKPayment uses null to decide whether the goods
     * list must be fetched before paying.
     */
    private static List<HashMap<String, String>> cacheGoodsList;
    /**
     * Maps the game's product ID to a goods register ID; getGoodsInfo translates through it before
     * searching cacheGoodsList.
     */
    private static HashMap<String, Object> cacheGoodsMapping;
    
    /**
     * Pending order kept while the goods list is fetched, so state 800 can resume the payment;
     * state 101 clears both fields.
     */
    private static String orderNum = null;
    private static String productId = null;
    
    /**
     * Stored by MSG_GSSGetOrder and used by the later payment, so an order request must come
     * before its MSG_SDKPayment.
     */
    private static String pay_realmId = null;
    private static String pay_roleId = null;
    
    /**
     * Does nothing unless the SDK config object exists; otherwise it locks landscape, initialises
     * the SDK with this activity as the callback, and copies the channel ID and CMBI app ID into
     * gss, which onCreate therefore has to build first.
     */
    private void InitSDK() {
    	/**
         * 1、初始化配置，需要在应用程序的Application.onCreate() 或者 Activity.onCreate()最先调用
         */
        PlatformConfigAble config = PlatformGame.getConfigAble();
    	if (config != null) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		/**
    		 * 2、初始化SDK,在 Activity 的 onCreate() 函数中调用。
    		 */
    		PlatformGame.getGameHandle().initInActivity(this, this);
    		
    		/**
    	     * 3、检测联运渠道接口是否可用，该判断并不会阻止接口的调用
    	     */
    	    checkChannelFunction();
    	    
    	    //设置渠道ID
    	    gss.setChannelId(PlatformGame.getConfigAble().getChannelId());
    	    gss.setCMBIChannelId(PlatformGame.getConfigAble().getCmbiAppId());
    	}
    }
	
    /**
	 * 缓存 商品列表
	 * 内部缓存一份映射JSON数据（从CDN读取或者内部资源文件读取）
	 */
	private void cachePaymentGoodsList(String json) {
		// Both caches are replaced before parsing, so bad JSON leaves the list holding only the
		// entries read before the error and the mapping empty rather than null.
		cacheGoodsList = new ArrayList<HashMap<String, String>>();
		cacheGoodsMapping = new HashMap<String, Object>();	
		try {
			JSONArray array = new JSONArray(json);
			
			for (int i = 0; i < array.length(); i++) {
				
				HashMap<String, String> goodsMap = new HashMap<String, String>();
				// Every element must be an object with all eight keys; a missing key makes
				// getString throw, which ends the loop and skips the mapping fetch.
				JSONObject obj = (JSONObject) array.get(i);
				goodsMap.put("goodsId", obj.getString("goods_id"));
				goodsMap.put("goodsIcon", obj.getString("goods_icon"));
				goodsMap.put("goodsNumber", obj.getString("goods_number"));
				goodsMap.put("goodsDescribe", obj.getString("goods_describe"));
				goodsMap.put("goodsPrice", obj.getString("goods_price"));
				goodsMap.put("type", obj.getString("type"));
				goodsMap.put("goodsRegisterId", obj.getString("goods_register_id"));
				goodsMap.put("goodsName", obj.getString("goods_name"));
				cacheGoodsList.add(goodsMap);
			}
			
			// Runs only after the whole array has parsed; its result replaces the empty map made
			// above.
			cacheGoodsMapping = Helper.getGoodsMappingCacheMap(useMappingChannels, useMappingFromCDN
					, PlatformGame.getConfigAble().getChannelId(), useMappingFileName, svrUrlPrefix);
			
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		
	}
    
    /**
     * 检测渠道联运接口状况
     */
    private void checkChannelFunction() {
        if (PlatformGame.getGameHandle().apiAvailable(0) == false) {
        }
        if (PlatformGame.getGameHandle().apiAvailable(1) == false) {
        }
        if (PlatformGame.getGameHandle().apiAvailable(4) == false) {
        }
        if (PlatformGame.getGameHandle().apiAvailable(3) == false) {
        }
        if (PlatformGame.getGameHandle().apiAvailable(5) == false) {
        }
        if (PlatformGame.getGameHandle().apiAvailable(2) == false) {
        }
    }
    
	/**
	 * Copies the cached role into the SDK game info, with "0" for any key not yet received, an
	 * empty party name and zero balance and VIP level. It then calls replacementOrder and
	 * gameStarted, and clears loginState so a later MSG_GSSRegLogin in the same login does not
	 * start the game again.
	 */
	private static void gameStart(Activity act){
		String gs_roleId = getRoleInfo("RoleId");
		String gs_roleName = getRoleInfo("RoleName");
		String gs_roleLevel = getRoleInfo("LV");
		String gs_serverName = getRoleInfo("ServerNickName");
		String gs_serverId = getRoleInfo("ServerId");
		
		Log.d(TAG, "gameStart ---> gs_roleId：" + gs_roleId + ", gs_roleName：" + gs_roleName + ", gs_roleLevel：" + gs_roleLevel + ","
				+ "gs_serverName：" + gs_serverName + ", gs_serverId：" + gs_serverId);
    	
    	PlatformGame.getGameInfo().setRoleId(gs_roleId);
    	PlatformGame.getGameInfo().setRoleName(gs_roleName);
    	PlatformGame.getGameInfo().setRoleLevel(gs_roleLevel);
    	PlatformGame.getGameInfo().setServerName(gs_serverName);
    	PlatformGame.getGameInfo().setServerId(gs_serverId);
    	PlatformGame.getGameInfo().setPartyName("");
    	PlatformGame.getGameInfo().setBalance(0);// 当前用户游戏币余额
    	PlatformGame.getGameInfo().setVipLevel(0);// vip等级

    	PlatformGame.getGameHandle().replacementOrder(act);
		Log.d(TAG, "-----------------do replacementOrder-----------------");
		
		PlatformGame.getGameHandle().gameStarted((Activity)MainActivity.getContext());
		
		loginState = false;
	}
    
	public static Context getContext() {
        return MainActivity.sContext;
    }
	
	/**
	 * 获取商品信息
	 * 
	 */	
	private static HashMap<String, String> getGoodsInfo(String goodsId) {
		// Returns the cached entry whose goodsRegisterId matches, or null. Example: mapping {"p1":
		// "1001"} turns "p1" into "1001", which matches the entry registered as 1001; an ID absent
		// from the mapping becomes the text "null" through String.valueOf and matches nothing.
		HashMap<String, String> mapFilter = null;
		Log.d(TAG, "getGoodsInfo ---> cacheGoodsMapping : " + cacheGoodsMapping+ ", goodsId : " + goodsId);
		
		if (cacheGoodsMapping != null) {
			goodsId = String.valueOf(cacheGoodsMapping.get(goodsId));
			Log.d(TAG, "getGoodsInfo ---> update goodsId : " + goodsId);
		}
		
		if (cacheGoodsList != null && cacheGoodsList.size() > 0) {
			Iterator<HashMap<String, String>> iterator = cacheGoodsList.iterator();
			while (iterator.hasNext()) {
				HashMap<String, String> goodsInfo = iterator.next();
				if (goodsInfo.get("goodsRegisterId").equals(goodsId)) {
					mapFilter = goodsInfo;
					break;
				}
				
			}
		}
		return mapFilter;
	}
	
	/**
	 * 获取 商品列表
	 */
	private static void getGoodsList() {

		// Only sends the request; the list arrives asynchronously as state 800 in onCommonResult,
		// which caches it.
		PlatformGame.getGameHandle().goodsData((Activity) getContext());
	}
	
	public static MainActivity getInstance() {
		if (instance == null) {
			instance = new MainActivity();
		}
		
		return instance;
	}
	
	public static String getMBIDeviceId() {
		return PlatformGame.getConfigAble().getDeviceId();
	}
    
    /**
     * Answers "0" for a missing key, so SDK calls made before any role info arrives carry "0"
     * rather than null.
     */
    private static String getRoleInfo(String key){
    	if (bundleRoleInfo != null && bundleRoleInfo.containsKey(key)) {
    		return bundleRoleInfo.getString(key);
		} else {
			return "0";
		}
    }
	
	public static void handleMessage(Message msg) {
	        // msg.what must be an ordinal of Defines.MessageType; a value outside that range
	        // throws ArrayIndexOutOfBoundsException before any case runs.
	        Defines.MessageType msgType = Defines.MessageType.values()[msg.what];
	        switch (msgType) {
	        case MSG_SDKLogin:
	        	
	        	// On a plain login this calls SDK login. After a logout or switch, availability of
	        	// API index 0 means logout whatever index 3 reports; without index 0, index 3
	        	// leads to switchUser, and otherwise only the flag is cleared.
	        	loginState = true;
	        	if(isSwitchAccount){
	        		if (!PlatformGame.getGameHandle().apiAvailable(0)) {
	        			if (PlatformGame.getGameHandle().apiAvailable(3)) {
	        				Log.i(TAG, "MSG_SDKLogin 1");
	        				isSwitchAccount = false;
	        				PlatformGame.getGameHandle().switchUser((Activity)MainActivity.getContext());
	        			}else{
	        				Log.i(TAG, "MSG_SDKLogin 2");
		        			isSwitchAccount = false;
	        			}
	        		}else{
		        		if (PlatformGame.getGameHandle().apiAvailable(0)) {
		        			if (PlatformGame.getGameHandle().apiAvailable(3)) {
		        				Log.i(TAG, "MSG_SDKLogin 3");
		        				isSwitchAccount = false;
		        				PlatformGame.getGameHandle().logout((Activity)MainActivity.getContext());
		        			}else{
		        				//调用登出
		        				Log.i(TAG, "MSG_SDKLogin 4");
			        			isSwitchAccount = false;
			        			PlatformGame.getGameHandle().logout((Activity)MainActivity.getContext());
		        			}
		        		}
	        		}
	        	} else {
	        		PlatformGame.getGameHandle().login((Activity)MainActivity.getContext());
	        	}
	        	break;
			case MSG_GSSLoginSuccess: {
				// The bundle carries accessToken, uid and extend; verifyResultProcess then starts
				// token verification with those values, and the VerifyResult1 event is logged
				// through the mbi path.
				Bundle bdl = (Bundle)msg.obj;
				mToken = bdl.getString("accessToken");
				mUID = bdl.getString("uid");
				mOID = bdl.getString("extend");
				
                verifyResultProcess();
                //加输出日志到渠道SDK
                setEvent("VerifyResult1");
			}
				break;
	        case MSG_SDKLogout:
	            Log.i(TAG, "SDK_Logout Called");
	            loginState = false;
	            // Marking a pending switch makes the next MSG_SDKLogin take the switchUser or
	            // logout path instead of a fresh login.
	            isSwitchAccount = true;
	            JavaCallUnity.onLogoutSuccess();
	        	break;
	        case MSG_SDKToolbarShow:
	        {
	        	PlatformGame.getGameHandle().floatWindow(((Activity) MainActivity.getContext()), true);
	        }break;
	        case MSG_SDKToolbarHide:
	        {
	        	PlatformGame.getGameHandle().floatWindow(((Activity) MainActivity.getContext()), false);
	        }break;
	        case MSG_SDKUserCenter:
	        	PlatformGame.getGameHandle().userCenter(((Activity)MainActivity.getContext()));
	        	break;
	        case MSG_GSSGetOrder: {
	        	// The loading indicator shown here is hidden by state 100 or 101 in
	        	// onCommonResult.
	        	JavaCallUnity.showLoading();
	        	Bundle bdl = (Bundle)msg.obj;
	        	pay_realmId = bdl.getString("realmId");
	        	pay_roleId = bdl.getString("roleId");
	        	gss.getOrder(bdl.getString("productId"), bdl.getString("price"), bdl.getString("secreteData"));
			}
	        	break;
	        case MSG_SDKPayment: {
	        	Bundle bdl = (Bundle)msg.obj;
	        	orderNum = bdl.getString("orderNum");
	        	productId = bdl.getString("productId");
	        	
	        	// With no cached list, the order stays in orderNum and productId while the list is
	        	// requested, and state 800 resumes the payment; otherwise payment starts right
	        	// away.
	        	if (cacheGoodsList == null) {
	        		getGoodsList();
	        	} else {
	    	        paymentWithGoodsId(orderNum, productId, pay_realmId, pay_roleId);
	        	}
			}
	        	break;
	        case MSG_GSSRegLogin: {
	        	Bundle bdl = (Bundle)msg.obj;
	        	Log.i(TAG, "MSG_GSSRegLogin--->" + bdl);
	        	String serverId = bdl.getString("server_id");
	        	String roleInfo = bdl.getString("role_info");	        	
	        	
	        	// Role info is stored first so that gameStart, called only during a login, reports
	        	// the new role and server.
	        	setRoleInfo(serverId, roleInfo);
	        	if (loginState) {
	        		gameStart((Activity)MainActivity.getContext());
				}	        	
	        	
	        	gss.onLoginWithServer(serverId, roleInfo);
			}
	        	break;
	        case MSG_OnRoleCreated: {
	        	Bundle bdl = (Bundle)msg.obj;
	        	Log.i(TAG, "MSG_OnRoleCreated--->" + bdl);
	        	String serverId = bdl.getString("server_id");
	        	// Bundle.getInt gives 0 when server_time is absent; setting evtIsCreateRole just
	        	// before the call makes roleCreate fire for this message.
	        	roleCreatedTime = bdl.getInt("server_time");
	        	setRoleInfo(serverId, bdl.getString("role_info"));
	        	evtIsCreateRole = true;
	        	setChannelRoleCreate((Activity)MainActivity.getContext(), getRoleInfo("RoleId"),
		        		getRoleInfo("LV"),
		        		getRoleInfo("RoleName"),
		        		roleCreatedTime
		        		);
			}
	        	break;
	        case MSG_OnRoleChanged: {
	        	Bundle bdl = (Bundle)msg.obj;
	        	Log.i(TAG, "MSG_OnRoleChanged--->" + bdl);
	        	String serverId = bdl.getString("server_id");
	        	setRoleInfo(serverId, bdl.getString("role_info"));
	        	// Unlike role creation, a role update is reported on every such message without
	        	// any flag.
	        	setChannelRoleUpdate((Activity)MainActivity.getContext(), getRoleInfo("RoleId"),
	        			getRoleInfo("LV"),
	        			getRoleInfo("RoleName"));
			}
	        	break;
	        case MSG_LoginWithServerSuccessInGame:
	        	// Reports a role creation only if evtIsCreateRole is still set, for example after
	        	// a ClickCreateRole event with no MSG_OnRoleCreated since; it reuses the stored
	        	// creation time.
	        	setChannelRoleCreate((Activity)MainActivity.getContext(), getRoleInfo("RoleId"),
	        			getRoleInfo("LV"),
	        			getRoleInfo("RoleName"),
	        			roleCreatedTime
	        			);
	        	break;
	        case MSG_GSSBulletin:
	        	gss.getBulletinList();
	        	break;
	        case MSG_GSSVerifyActiveCode:
	        {
	        	Log.i(TAG, "MSG_GSSVerifyActiveCode = " + msg.obj);
	        	Bundle bdl = (Bundle)msg.obj;
	        	gss.VerifyActiveCode(bdl.getString("key"), bdl.getString("areaId"), bdl.getString("characterId"), bdl.getString("level"));
	        }
	        	break;
	        case MSG_GSSGetServerList: {
	        	Log.i(TAG, "MSG_GSSGetServerList--->svrListReqUrl: " + svrListReqUrl);
	        	String svrlistUrl = String.format(svrListReqUrl, gameVersion
		        		, PlatformGame.getConfigAble().getChannelId());

	        		String[] urls = backupUrls.split(",");
	        		String urlStr = "";
	        		int n = 0;
		        	for (String u : urls) {
		        		n++;
		        		urlStr += String.format("http://"+u+"/"+Helper.GetSettingWithMetadata("ServerList_Url")
		        			, gameVersion, PlatformGame.getConfigAble().getChannelId());
		        		
		        		if (n != urls.length) {
		        			urlStr += ",";
		        		}
		        	}
	        	Log.i(TAG, "MSG_GSSGetServerList--->svrlistUrl: " + svrlistUrl + ", backupUrls: " + urlStr);
	        	gss.getSvrList(svrlistUrl, urlStr);
	        }
	        	break;
	            
	        case MSG_ThirdStatisticWithEvt:
	            // msg.obj must hold event JSON in the form statisticWithEvent parses.
	            String evtInfo = msg.obj.toString();
	            Log.i(TAG, "StatisticWithEvt--->evtInfo: "+evtInfo);
	            statisticWithEvent(evtInfo);
	            break;
	            
	        case MSG_StatPoint:
	        	// Calls tokenVerify with false before logging the given event ID through the mbi
	        	// path.
	        	PlatformGame.getGameHandle().tokenVerify((Activity)MainActivity.getContext(), false);
	        	
	        	String evtId = msg.obj.toString();
	        	setEvent(evtId);
	        	break;
	        case MSG_MainAppExit:
	        {
	        	Log.d(TAG, "MSG_MainAppExit ---> 调用back退出");
	            // On SDK exit success the game is killed; when the SDK has no dialog of its own,
	            // exitContent is shown in a confirm dialog posted to the UI thread.
	            PlatformGame.getGameHandle().exit(((Activity) MainActivity.getContext()),new OnExitListener() {
					
					@Override
					public void onExitSuccess() {
						Helper.killTheGame();
					}
					
					@Override
					public void onNoExitDialog() {
						((Activity) MainActivity.getContext()).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Helper.showConfirmDialog
									(exitContent);
							}
						});
					}
				});
	        }
	        	break;
	        case MSG_MainShowToastMessage: {
	        	final String toastMessage = msg.obj.toString();
	        	((Activity) MainActivity.getContext()).runOnUiThread(new Runnable() {
	        		@Override
	        		public void run() {
	        			Toast.makeText(sContext, toastMessage, Toast.LENGTH_SHORT).show();
	        		}
	        	});
	        }
	        	break;
	        case MSG_PushStart: {
	        	Defines.PushObj obj = (Defines.PushObj)msg.obj;
	            // The content, timer and repeat flag of the push object are queued under gameName,
	            // and the queued plan is handed to the alarm scheduler.
	            Helper.alarmPush2Push(Helper.pushPlanQueue(gameName, obj.mContent, obj.mTimer, obj.isRepeating));
	        }
	        	break;
	        case MSG_PushEnd:
	        	// Clears the notification index and the scheduled alarm notifications.
	        	Helper.cleanNotificationIndex();
	        	Helper.clearAlarmNotification();
	        	break;
	        	
	        case MSG_SetRealmId:
	        {
	        	// Sets the server ID and reports loginSuccess; there is no break, so control falls
	        	// into default, which only breaks.
	        	PlatformGame.getGameInfo().setServerId(msg.obj.toString());
	    	    PlatformGame.getGameHandle().loginSuccess((Activity)MainActivity.getContext());
	        }
	        
	        default:
	            break;
	        }
	}
	
	private static void paymentWithGoodsId(String orderNum, String goodId, String realmId, String gs_roleId) {
		Log.i(TAG, "paymentWithGoodsId--->orderNum:"+orderNum+", goodsId:"
				+goodId + ", realmId:" + realmId + ", roleId:" + gs_roleId);
		
		// A goods ID that getGoodsInfo cannot resolve is only logged, and no payment starts.
		HashMap<String, String> mapGoodsInfo = getGoodsInfo(goodId);
		if (mapGoodsInfo == null) {
			Log.i(TAG, "PayParams Error, CacheGoodsList Get Target Goods Fail, GoodsId Not Exist");
		} else {
			/**
			 * 1、创建订单，透传参数（Base64字符串）包含游戏方生成的订单号，再创建商品对象
			 */
			StringBuffer sbPushInfo = new StringBuffer();
			// The pass-through text is the JSON {"cp_order_id":"..."} holding the game order
			// number, encoded to Base64 from the default-charset bytes; orderNum 123 gives the
			// bytes of {"cp_order_id":"123"}.
			sbPushInfo.append("{\"cp_order_id\":\"");
			sbPushInfo.append(orderNum);
			sbPushInfo.append("\"}");
			
			byte[] pushInfoByte = sbPushInfo.toString().getBytes();
			String pushInfoEncode = new Base64().encode(pushInfoByte);		

			Log.d(TAG, "paymentWithGoodsId::pushInfo ---> " + pushInfoEncode);
			PlatformGame.getGameInfo().setBalance(0);// 当前用户游戏币余额
			PlatformGame.getGameInfo().setVipLevel(0);// vip等级
			
	        PlatformGame.getGameInfo().setRoleId(gs_roleId);
			PlatformGame.getGameInfo().setServerId(realmId);
			Log.d(TAG, "PlatformGame.GameInfo ---> GameUid：" + PlatformGame.getGameInfo().getGameUid() 
					+ ", ChannelOid：" + PlatformGame.getGameInfo().getChannelOid() 
					+ ", RoleId：" + PlatformGame.getGameInfo().getRoleId()
					+ ", ServerId：" + PlatformGame.getGameInfo().getServerId());
		    String goodsName = mapGoodsInfo.get("goodsName");
		    String goodsCount = mapGoodsInfo.get("goodsNumber");
		    // goodsPrice must be numeric text; Double.valueOf throws NumberFormatException
		    // otherwise, and nothing here catches it.
		    double goodsPrice = Double.valueOf(mapGoodsInfo.get("goodsPrice"));
		    Goods goods = new Goods(goodsName, goodsCount, mapGoodsInfo.get("goodsId"),
		    		mapGoodsInfo.get("goodsRegisterId"), goodsPrice);
		    goods.setPushInfo(pushInfoEncode);
		    goods.setGoodsDescribe(goodsName);
		 
		    Log.i(TAG, "------>拉起支付...");
		    PlatformGame.getGameHandle().pay(((Activity)MainActivity.getContext()), goods);
		}
	}
	
    /**
     * Reports a role creation only while evtIsCreateRole is set, then clears it, so each
     * MSG_OnRoleCreated or ClickCreateRole event yields at most one roleCreate.
     */
    private static void setChannelRoleCreate(Activity act, String _roleId, String _roleLevel, String _roleName, int _roleCreatedTime){
    	// It reads the flag through unboxing, so it needs onCreate to have set evtIsCreateRole to
    	// a value first.
    	if(evtIsCreateRole){
            PlatformGame.getGameInfo().setRoleId(_roleId);
            PlatformGame.getGameInfo().setRoleLevel(_roleLevel);
            PlatformGame.getGameInfo().setRoleName(_roleName);
            /**
             * 设置创角时间
             */
            PlatformGame.getGameInfo().setRoleCreateTime(_roleCreatedTime);
            PlatformGame.getGameHandle().roleCreate(act);
            evtIsCreateRole = false;
            Log.i(TAG, "setChannelRoleCreate!!!->"+_roleId+";"+_roleLevel+";"+_roleName+";"+_roleCreatedTime);
        }
    }
	
    /**
     * Every call sets the role fields and reports roleUpgrade; no flag limits how often.
     */
    private static void setChannelRoleUpdate(Activity act, String _roleId, String _roleLevel, String _roleName){
        PlatformGame.getGameInfo().setRoleId(_roleId);
        PlatformGame.getGameInfo().setRoleLevel(_roleLevel);
        PlatformGame.getGameInfo().setRoleName(_roleName);
        PlatformGame.getGameHandle().roleUpgrade(act);
        Log.i(TAG, "setChannelRoleUpdate!!!->"+_roleId+";"+_roleLevel+";"+_roleName);
    }
	
    /**
     * Builds {"SDK":"mbi","EventID":"<id>","Parameters":[]} and routes it through
     * statisticWithEvent, so it always takes the mbi branch; passing ClickCreateRole here also
     * sets evtIsCreateRole.
     */
    private static void setEvent(String eventID){
        StringBuffer sb = new StringBuffer();
        sb.append("{\"SDK\":\"mbi\",");
        sb.append("\"EventID\":\"");
        sb.append(eventID);
        sb.append("\",");
        sb.append("\"Parameters\":[]}");
        
        statisticWithEvent(sb.toString());
    }
    
    private static void setRoleInfo(String serverId, String roleInfoJson){
    	// ServerId is always overwritten, while the other keys change only when present in the
    	// JSON, so absent keys keep earlier values; Name and RoleID are stored as RoleName and
    	// RoleId. Bad JSON updates ServerId alone.
    	bundleRoleInfo.putString("ServerId", serverId);
    	try {
    		JSONObject roleInfoObj = new JSONObject(roleInfoJson);
    		if (roleInfoObj.has("ServerRealmName")) {
    	    	bundleRoleInfo.putString("ServerRealmName", roleInfoObj.getString("ServerRealmName"));
			}
    		if (roleInfoObj.has("ServerNickName")) {
    	    	bundleRoleInfo.putString("ServerNickName", roleInfoObj.getString("ServerNickName"));
			}
    		if (roleInfoObj.has("LV")) {
    	    	bundleRoleInfo.putString("LV", roleInfoObj.getString("LV"));
			}
    		if (roleInfoObj.has("Name")) {
    	    	bundleRoleInfo.putString("RoleName", roleInfoObj.getString("Name"));
			}
    		if (roleInfoObj.has("RoleID")) {
    	    	bundleRoleInfo.putString("RoleId", roleInfoObj.getString("RoleID"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
    	
    }
	
    /**
     * SDK and EventID are required, and a missing one is only logged. "mbi" prints a game event
     * and arms role creation on ClickCreateRole; "umeng" reads "parameters" as a JSON object text,
     * so {"k":"v"} becomes a map k to v; any other SDK value is ignored.
     */
    public static void statisticWithEvent(String evtInfo){
        Log.i(TAG, "statisticWithEvent: "+evtInfo);
        try {
        	JSONObject jsonEvt = new JSONObject(evtInfo);
        	
        	String sdk = jsonEvt.getString("SDK");
        	Log.i(TAG, "statisticWithEvent sdk = " + sdk);
        	
        	String event = jsonEvt.getString("EventID");        
            Log.i(TAG, "statisticWithEvent event = " + event);
            
            if(sdk.equals("mbi"))
            {
            	
            	if(event.equals("ClickCreateRole")){
            		evtIsCreateRole = true;
            	}
            	
            	PlatformGame.getGameMbiLogAble().printGameEvent(((Activity)MainActivity.getContext()), event);
            }
            else if(sdk.equals("umeng"))
            {
            	// getString throws when the key is absent, so the null check below never sees
            	// null; events without parameters end in the catch.
            	String param = jsonEvt.getString("parameters");
            	HashMap<String, String> parameters = new HashMap<String, String>();
            	if(param != null){
            		JSONObject jsonParam = new JSONObject(param);        	            	
            		JSONArray nameList = jsonParam.names();
            		for(int i = 0; i < nameList.length(); i++){
            			String name = nameList.get(i).toString();            			
            			String value = jsonParam.getString(name);
            			parameters.put(name, value);
            			Log.i(TAG, "umeng statisticWithEvent parametesrs("+i+") ---> name = " + name +  ", value = " + value);
            		}
            	}
            	
            	MobclickAgent.onEvent(((Activity)MainActivity.getContext()), event, parameters);
            }
        } catch (JSONException e) {
			Log.e(TAG, "", e);
		}
    }
	
    /**
     * Needs MSG_GSSLoginSuccess to have stored token, UID and OID first; token2 is the fixed text
     * "token2", and tokenVerify is called with true.
     */
    private static void verifyResultProcess(){
    	Log.d(TAG, "verifyResultProcess ---> mOID：" + mOID + ", mUID：" + mUID);
    	PlatformGame.getGameInfo().setToken(mToken); // 渠道游戏Token
        PlatformGame.getGameInfo().setToken2("token2"); // 渠道游戏Token2
        PlatformGame.getGameInfo().setGameName(gameName);
        PlatformGame.getGameInfo().setChannelOid(mOID);
        PlatformGame.getGameInfo().setGameUid(mUID);
        PlatformGame.getGameHandle().tokenVerify(((Activity)MainActivity.getContext()), true);
    }
    
    /**
     * Reads data.validateInfo and data.channel_id from the SDK result and passes them, the device
     * ID and the fixed value "sdk2" to gss.didLoginSucceeded; any failure is only logged, and
     * didLoginSucceeded is then not called.
     */
    private void verifyToken(String result) {

    	setEvent("StartVerifyToken");
    	try {
			JSONObject obj = new JSONObject(result);
			
			JSONObject obj2 = obj.getJSONObject("data");
			String validateInfo = obj2.getString("validateInfo");
			String channelId = obj2.getString("channel_id");
						
			Log.i(TAG, "channelId = " + channelId);
			
			Log.i(TAG, "Call GSS Login Verifying...");	
			
			String deviceId = getMBIDeviceId();
			Log.i(TAG, "Device ID is : " + deviceId);
			gss.didLoginSucceeded(validateInfo, channelId, deviceId, "sdk2");
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	PlatformGame.getGameLifeCycle().onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * super is never called, so back never closes the activity by itself; SDK exit is called only
     * when API index 1 is available.
     */
    @Override
    public void onBackPressed() {
    	if(PlatformGame.getGameHandle().apiAvailable(1))
    	{
    		PlatformGame.getGameHandle().exit(this);		
    	}
    }

    /**
     * Dispatches on state_code; codes without a case are ignored, and text that is not JSON or
     * lacks state_code is only logged.
     */
    @Override
    public void onCommonResult(String retCode) {
    	try {
    		JSONObject obj = new JSONObject(retCode);
    		
    		switch (obj.getInt("state_code")) {
        case 100: {
        	JavaCallUnity.hideLoading();
        }
            break;
        case 101: {
        	// Clearing the pending order means the refetched list arriving as state 800 will not
        	// start a payment by itself.
        	orderNum = null;
        	productId = null;
        	
        	//重拉商品列表
        	getGoodsList();
        	
        	JavaCallUnity.hideLoading();
        }
        	break;
        case 200:
        {
        	Log.i(TAG, "On PlatformGame.Code.LOGOUT_SUCCESS");
			// Sets loginState and clears the pending switch, then reports the logout to Unity.
			loginState = true;
			isSwitchAccount = false;
        	JavaCallUnity.onLogoutSuccess();
        }
            break;
    		case 300:
    			// The whole result text goes to verifyToken, which reads its data object.
    			verifyToken(retCode);
    		break;
        case 500:
            Helper.killTheGame();
            break;
        case 600:
        {

        	Log.i(TAG, "On PlatformGame.Code.SWITCH_USER_SUCCESS");
			// Marks a pending switch, reports the logout to Unity, then verifies the new account's
			// token at once.
			loginState = true;
			isSwitchAccount = true;
			JavaCallUnity.onLogoutSuccess();
			verifyToken(retCode);
        }
            break;
        case 800:
		{	
	        Log.i(TAG, "Get GoodsList Success. json content--->" + obj);
	        
	        //缓存对象
            cachePaymentGoodsList(obj.getString("data"));
	        
            /**
			 * 有待支付的订单时继续拉起支付
			 */
			if (orderNum != null && productId != null) {
		        // Resumes a payment that MSG_SDKPayment deferred because no list was cached yet.
		        paymentWithGoodsId(orderNum, productId, pay_realmId, pay_roleId);
			}
		}
        	break;
		default:
			break;
    		}
    	} catch (JSONException e) {
    		Log.e(TAG, "", e);
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlatformGame.getGameLifeCycle().onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is stored before any Helper call below, and the GetSettingWithMetadata reads
        // come after it.
        sContext = this;
        Helper.helperContext = this;
        svrUrlPrefix = Helper.GetSettingWithMetadata("Server_Prefix");
        
        backupUrls = Helper.GetSettingWithMetadata("Jump_Urls");

        gameVersion = Helper.getVersionName(this.getPackageManager(), this.getApplication());
        
        //版本更新接口
        Helper.updateGame(String.format(svrUrlPrefix+Helper.GetSettingWithMetadata("ClientVersion_Url")
                ,gameVersion, PlatformGame.getConfigAble().getChannelId()),gameVersion);
        
        useMappingChannels = Helper.GetSettingWithMetadata("Used_Mapping_Channel_List");
        // Boolean.valueOf gives true only for "true" in any case; a missing or other setting gives
        // false.
        useMappingFromCDN = Boolean.valueOf(Helper.GetSettingWithMetadata("Used_Mapping_From_CDN"));
        useMappingFileName = Helper.GetSettingWithMetadata("Mapping_File_Name");
        
       	gameName = Helper.GetSettingWithMetadata("Game_Name");
       	gssAppId = Helper.GetSettingWithMetadata("GSS_AppId");
       	debugMode = Boolean.valueOf(Helper.GetSettingWithMetadata("SDK_DebugMode"));
    	
       	svrListReqUrl = svrUrlPrefix+Helper.GetSettingWithMetadata("ServerList_Url");
    	exitContent = Helper.GetSettingWithMetadata("DGame_Exit_Content");
    	appName = Helper.getAppName(this.getPackageManager(), this.getApplication());
    	
    	// Static fields outlive an activity instance within the process, so login, role and goods
    	// state are reset here.
    	evtIsCreateRole = false;
    	loginState = false;
    	
    	/**
    	 * 创角时间
    	 */
    	roleCreatedTime = 0;
    	
    	/**
        * 缓存角色信息
        */
       bundleRoleInfo = new Bundle();
       
       /**
        * 校验获取参数 --- 初始化GSS 
        */
       mToken = null;
       mUID = null;
       
       /**
       * 缓存商品列表信息 
       */
      cacheGoodsList = null;
      
      MobclickAgent.updateOnlineConfig(this);
      
      /**
	   * 如果是DEBUG用的包，则设置成true
	   */
	  MobclickAgent.setDebugMode(debugMode);

    	// gss is built before InitSDK because InitSDK writes the channel IDs into it.
    	gss = new GssHelper(this);
    	gss.setGSSAppID(gssAppId);

    	InitSDK();
    }

    @Override
    protected void onDestroy() {
    	// After forwarding, System.exit ends the process, so static state never carries over to a
    	// later launch.
    	PlatformGame.getGameLifeCycle().onDestroy(this);
        super.onDestroy();
        
        System.exit(0);
    }

    @Override
    public void onExtendAPICallBack(int resultCode, Bundle extra) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    	PlatformGame.getGameLifeCycle().onNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        MobclickAgent.onPause(this);
        
        PlatformGame.getGameLifeCycle().onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PlatformGame.getGameLifeCycle().onRestart(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PlatformGame.getGameLifeCycle().onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	MobclickAgent.onResume(this);
        
    	PlatformGame.getGameLifeCycle().onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PlatformGame.getGameLifeCycle().onSaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PlatformGame.getGameLifeCycle().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlatformGame.getGameLifeCycle().onStop(this);
    }

}
