/*
 * Fixed strings, a message-type enum and two plain data holders. The string constants are only
 * compile-time values with no lookup done here. MessageType names the kinds of message. PushObj
 * and PaymentGoodsInfo only hold fields behind a constructor or getters and setters.
 */
package com.obvenor.xia_android;

/**
 * Defines has no instance fields of its own; its own members are static constants and nested
 * types.
 */
public class Defines {
	public final static String GSSURL = "GSS_Url";
	public final static String GSSCHANNEL = "GSS_Channel";
	public final static String GSSAPPID = "GSS_AppId";
	public final static String DEBUGMODE = "SDK_DebugMode";
	public final static String UMCHANNELS = "Used_Mapping_Channel_List";
	public final static String UMFILENAME = "Mapping_File_Name";
	public final static String UMFROMCDN = "Used_Mapping_From_CDN";
	public final static String GAMENAME = "Game_Name";
	public final static String SVRLISTURL = "ServerList_Url";
	public final static String SVRURLPREFIX = "Server_Prefix";
	public final static String CLIENTLISTURL = "ClientVersion_Url";
	public final static String EXITCONTENT = "DGame_Exit_Content";
	public final static String KEY_CHANNLE_ID = "CYMG_CHANNEL_ID";
	public final static String KEY_CMBI_CHANNLE_ID = "CMBI_CHANNEL_ID";
	public final static String JUMPURLS = "Jump_Urls";

	/**
	 * Constants keep declaration order, so adding or moving one shifts ordinal() and the positions
	 * in values() for any code that depends on them.
	 */
	public enum MessageType {
		MSG_SDKInit,
		MSG_SDKLogin,
		MSG_SDKLogout,
		MSG_SDKToolbarShow,
		MSG_SDKToolbarHide,
		MSG_SDKUserCenter,
		MSG_SDKGetGoodsList,
		MSG_SDKPayment,
		MSG_SDKExitCallBack,

		MSG_GSSLoginSuccess,
		MSG_GSSRegLogin,
		MSG_GSSBulletin,
		MSG_GSSActiveLog,
		MSG_GSSGetOrder,
		MSG_GSSVerifyActiveCode,
		MSG_GSSGetServerList,
		MSG_StatPoint,
		
		MSG_MainOpenWebView,
		MSG_MainShowToastMessage,
		MSG_MainAppExit,
		MSG_MainOpenActiveWindow,
		
		MSG_MainOrderFailure,
		MSG_MainOrderVerify,
		MSG_MainOrderVerifyFailure,

		MSG_ThirdStatisticWithEvt,
		MSG_PushStart, //推送服务
		MSG_PushEnd, //推送服务
		MSG_PushResume,
		MSG_LoginWithServerSuccessInGame, //进入游戏后选区成功并登录
		MSG_ExtraLoginWithQQ, //qq登录
		MSG_ExtraLoginWithWeixin, //微信登录
		MSG_SetRealmId,
		MSG_InviteFriends,
		MSG_TW_TRACKCE,
		MSG_TW_TRACKLE,
		
		MSG_OnRoleCreated,
		MSG_OnRoleChanged
	}
	
	/**
	 * Non-static inner class: creating one needs an enclosing Defines instance. Its constructor
	 * has package access, so only code in this package can create it.
	 */
	public class PushObj {
		public boolean isRepeating;
		/**
		 * Held as a double, so any fractional part of the time is kept here.
		 */
		public double mTimer;
		public String mContent;
		/**
		 * Assigns the three fields as given; null content and any timer value are accepted without
		 * checks.
		 */
		PushObj(boolean r, double t, String s) {
			isRepeating = r;
			mTimer = t;
			mContent = s;
		}
	}

	/**
	 * Also a non-static inner class that needs an enclosing Defines instance. Fields start at Java
	 * defaults until set: null for strings, 0 for ints, 0.0 for the price. No getter checks them,
	 * so a price never set reads as 0.0.
	 */
	public class PaymentGoodsInfo {
		private String goodIcon;		//商品图标地址
		private String goodsDescribe;		//商品描述
		private int goodsId;		//商品ID
		private String goodsName;		//商品名称
		private int goodsNumber;			//商品量
		private double goodsPrice;			//商品定制价格
		private String goodsRegisterId;		//商品注册ID
		private int type;			//商品类型

		public String getGoodIcon() {
			return goodIcon;
		}

		public String getGoodsDescribe() {
			return goodsDescribe;
		}

		public int getGoodsId() {
			return goodsId;
		}

		public String getGoodsName() {
			return goodsName;
		}

		public int getGoodsNumber() {
			return goodsNumber;
		}

		public double getGoodsPrice() {
			return goodsPrice;
		}

		public String getGoodsRegisterId() {
			return goodsRegisterId;
		}

		public int getType() {
			return type;
		}

		public void setGoodIcon(String goodIcon) {
			this.goodIcon = goodIcon;
		}

		public void setGoodsDescribe(String goodsDescribe) {
			this.goodsDescribe = goodsDescribe;
		}

		public void setGoodsId(int goodsId) {
			this.goodsId = goodsId;
		}

		public void setGoodsName(String goodsName) {
			this.goodsName = goodsName;
		}

		public void setGoodsNumber(int goodsNumber) {
			this.goodsNumber = goodsNumber;
		}

		public void setGoodsPrice(double goodsPrice) {
			this.goodsPrice = goodsPrice;
		}

		public void setGoodsRegisterId(String goodsRegisterId) {
			this.goodsRegisterId = goodsRegisterId;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
}
