/*
 * Bridges the game's Unity layer to a remote GSS HTTP service: it performs account login, order
 * creation, bulletin and server-list downloads, game-server login and activation-code checks, each
 * on its own background thread, and reports results through JavaCallUnity callbacks or
 * Helper.sendMessage. Login results are kept in static fields (gss_passport, gss_uid), and the
 * later calls read them, so login must succeed before orders, game-server login or activation
 * checks can carry a valid passport or uid. The server-list download walks a shared static URL
 * list, retrying the next URL after each failure until all have failed.
 */
package com.obvenor.xia_android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obvenor.xia_android.Defines.MessageType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GssHelper {

	String TAG = "XIA." + GssHelper.class.getSimpleName();

	/**
	 * True between showGameLoading and hideGameLoading; only those two methods change it.
	 */
	public static boolean startPaying = false;
	/**
	 * Holds the entire JSON text of the last successful login or activation response, which is
	 * then sent as the passport form field.
	 */
	public static String gss_passport = null;
	public static String price = null;
	public static String productId = null;
	public static String secreteData = null;
	public static String gss_url = "http://gss1.game.example:10609/gss";
	/**
	 * Taken from the gss_uid field of a successful login or activation response; getOrder signs
	 * and sends it.
	 */
	public static String gss_uid = null;
	public static String gss_appid = "YOUR_GSS_APPID";
	public static String gss_appkey = "YOUR_GSS_APPKEY";
	public static String channel = null;
	public static String channel_id = null;
	public static String cmbi_channel_id = null;

	boolean ActiveCodeVerify = false;
	/**
	 * Server-list candidates in try order: the default URL first, then each comma-separated entry;
	 * getSvrlistUrlCount indexes the next one to try.
	 */
	private static ArrayList<String> urls;
	/**
	 * Equals urls.size(); getSvrlistFailure gives up once the failure count reaches it.
	 */
	private static int getSvrlistUrlLength = 0;
	private static int getSvrlistUrlCount = 0;

	/**
	 * Called after each failed attempt, often from a worker thread; it advances the shared index
	 * and either requests the next URL or, after the last one, reports failure. With three URLs,
	 * failures move the count 1, 2, 3, and the third failure ends the walk.
	 */
	private void getSvrlistFailure() {
		++getSvrlistUrlCount;
		Log.d(TAG, "getSvrlistUrlCount: " + getSvrlistUrlCount);
		if (getSvrlistUrlCount == getSvrlistUrlLength) {
			Log.d(TAG, "getSvrlistFailure::fin, getSvrlistUrlCount: " + getSvrlistUrlCount);
			JavaCallUnity.onGetServerListFailure();
		} else {
			Log.d(TAG, "getSvrlistFailure::retry, getSvrlistUrlCount: " + getSvrlistUrlCount);
			try {
				getSvrList(urls.get(getSvrlistUrlCount));
			} catch (Exception e) {
				JavaCallUnity.onGetServerListFailure();
				Log.e(TAG, "", e);
			}
			
		}
	}

	public static void hideGameLoading() {
		startPaying = false;
		JavaCallUnity.hideLoading();
	}

	public static void showGameLoading() {
		startPaying = true;
		JavaCallUnity.showLoading();
	}

	/**
	 * Builds a signature base string from values only, sorted by key, leaving out the key named by
	 * sign and any empty values. Example: {b="2", a="1", sign="x"} with sign "sign" yields "12".
	 */
	public static String getSignData(Map<String, String> params, String sign) {
		StringBuffer content = new StringBuffer();

		// 按照key做首字母升序排列
		List<String> keys = new ArrayList<String>(params.keySet());
		Object[] k = keys.toArray();
		// Sorting the keys with their natural String order makes the result independent of the
		// map's iteration order.
		Arrays.sort(k);
		for (int i = 0; i < k.length; i++) {
			String key = (String) k[i];
			// 签名字段本身不参与拼接
			if (key.equals(sign)) {
				continue;
			}
			String value = params.get(key);
			// Empty values are skipped, so a key mapped to "" contributes nothing, the same as if
			// it were absent.
			if (value.equals("")) {
				continue;
			}
			content.append(value);
		}
		return content.toString();
	}

	public GssHelper() {
	};

	/**
	 * Stores the context in Helper before reading the manifest settings below; an empty GSS_Url
	 * setting keeps the built-in gss_url.
	 */
	public GssHelper(Context context) {
		Helper.helperContext = context;
		String url = Helper.GetSettingWithMetadata("GSS_Url");
		if (!Helper.isNullOrEmpty(url)) {
			gss_url = url;
		}

		channel = Helper.GetSettingWithMetadata("GSS_Channel");
		channel_id = Helper.GetSettingWithMetadata("CYMG_CHANNEL_ID");
		cmbi_channel_id = Helper.GetSettingWithMetadata("CMBI_CHANNEL_ID");
	}

	/**
	 * Sets both channel (used by the bulletin query) and channel_id to the same value.
	 */
	public void setChannelId(String channel) {
		GssHelper.channel = channel;
		Log.i(TAG, "channel -> " + GssHelper.channel);
		channel_id = channel;
		Log.i(TAG, "channel_id -> " + channel_id);
	}

	public void setCMBIChannelId(String cmbi_channel_id) {
		GssHelper.cmbi_channel_id = cmbi_channel_id;
		Log.d(TAG, "setCMBIChannelId -> " + GssHelper.cmbi_channel_id);
	}

	public void setGSSAppID(String gss_appid){
		GssHelper.gss_appid = gss_appid;
	}

	/**
	 * 登录游戏接口
	 */
	public void didLoginSucceeded(String validateInfo, String mChannelId) {
		// validateInfo 渠道登录验证信息 = token
		didLoginSucceeded(validateInfo, mChannelId, "", "");
	}

	public void didLoginSucceeded(String validateInfo, String mChannelId,
			String mDeviceID) {
		didLoginSucceeded(validateInfo, mChannelId, mDeviceID, "");
	}

	public void didLoginSucceededNoStandard(String... args) {

	}

	/**
	 * Signs and posts the channel token to the login endpoint on a worker thread; on status 0 it
	 * stores the passport and uid, sends the third-party token, uid and extend values to Helper,
	 * then notifies Unity. Every failure path, including a non-zero status, calls
	 * onLoginFailed("").
	 */
	public void didLoginSucceeded(final String validateInfo, final String channelId, String mDeviceID, final String qihooextra) {
		// 设置loading
		JavaCallUnity.showLoading();
		Log.i(TAG, "didLoginSucceeded, validateInfo = " + validateInfo
				+ ", channelId = " + channelId + " gss_url="+gss_url);
		// get device_id
		String deviceID = mDeviceID;
		// The shorter overloads pass "", so they always fall back to Helper.getDeviceId().
		if(TextUtils.isEmpty(mDeviceID)) {
			deviceID = Helper.getDeviceId();
		}
		
		Log.i(TAG, "Parameter Device ID is : " + deviceID);
		final String ts = getTimeStamp();
		String signOriginal = null;
		try {
			// Sign base is channelId, URL-encoded device id, app id, timestamp, token and app key,
			// concatenated in that order; the server has to rebuild the same string, while the
			// form itself carries the device id unencoded and lets the form entity encode it.
			signOriginal = channelId + URLEncoder.encode(deviceID, "UTF-8") + gss_appid + ts  + validateInfo + gss_appkey;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		final String sign = get32MD5Str(signOriginal);
		final String deviceIdForRequest = deviceID;
		// The network call runs off the calling thread, so results arrive only through the
		// callbacks below.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String accessTokenValue = null;
				HttpPost httpPost = new HttpPost(gss_url + "/service/account/login");
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("deviceid", deviceIdForRequest));
				params.add(new BasicNameValuePair("gss_appid", gss_appid));
				params.add(new BasicNameValuePair("ts", ts));
				params.add(new BasicNameValuePair("sign", sign));
				params.add(new BasicNameValuePair("validateInfo", validateInfo));
				params.add(new BasicNameValuePair("channelId", channelId));

				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					JavaCallUnity.onLoginFailed("");
					e1.printStackTrace();
				}

				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);

					if (httpResponse == null) {
						JavaCallUnity.onLoginFailed("");
					} else if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// The stat point is sent on any 200 reply, before the body's status is
						// checked.
						Helper.sendMessage(MessageType.MSG_StatPoint.ordinal(), "VerifyTokenFinished");
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.i(TAG, "httpResponse" + result);
						JSONObject jsonObj = new JSONObject(result);
						int status = jsonObj.getInt("status");
						if (status == 0) {
							// The raw response text, not a single field, becomes the passport that
							// later requests send.
							gss_passport = result;
							gss_uid = jsonObj.getString("gss_uid");
							
							String uid = null, mExtend = null;
							if(jsonObj.has("data1")) {
								JSONObject data1 = jsonObj.getJSONObject("data1");
								accessTokenValue = Helper.getJsonDataValue(data1, "access_token");
								uid = Helper.getJsonDataValue(data1, "third_uid");
								
								// data2 is read only when a non-empty qihooextra was given, and
								// only then can extend be set from its oid field.
								if (!Helper.isNullOrEmpty(qihooextra) && jsonObj.has("data2")) {
									JSONObject data2 = jsonObj.getJSONObject("data2");
									if (data2 != null && (qihooextra.equals("qihoo") || qihooextra.equals("chengyou")) || qihooextra.equals("sdk2")) {
										mExtend = Helper.getJsonDataValue(data2, "oid");
									}
								}
								Log.i(TAG, "Login onSuccess mUID--->" + uid + ", mExtend--->" + mExtend);
							}

							// accessToken, uid and extend stay null when the response has no
							// data1.
							Bundle bundle = new Bundle();
							bundle.putString("accessToken", accessTokenValue);
							bundle.putString("uid", uid);
							bundle.putString("extend", mExtend);
							Helper.sendMessage(MessageType.MSG_GSSLoginSuccess.ordinal(), bundle);
							JavaCallUnity.onLoginSuccess(result);
						} else {
							JavaCallUnity.onLoginFailed("");
						}

					} else {
						JavaCallUnity.onLoginFailed("");
					}
				} catch (ClientProtocolException e) {
					JavaCallUnity.onLoginFailed("");
					e.printStackTrace();
				} catch (IOException e) {
					JavaCallUnity.onLoginFailed("");
					e.printStackTrace();
				} catch (JSONException e) {
					JavaCallUnity.onLoginFailed("");
					e.printStackTrace();
				}
			}
		}).start();// thread
	}

	/**
	 * A value of a form body, URL-encoded as UTF-8; null is sent as "null", as before.
	 */
	private static String formValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * 获取秒时间戳
	 */
	public String getTimeStamp() {
		// Whole seconds, truncated; 12345678 ms gives "12345".
		return Long.valueOf(System.currentTimeMillis() / 1000).toString();
	}

	/**
	 * 获取32位MD5
	 */
	public String get32MD5Str(String plainText) {
		// Returns a 32-character lowercase hex MD5 of the UTF-8 bytes, or null if the digest or
		// encoding is unavailable.
		String str = null;
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return str;
		} catch (UnsupportedEncodingException e) {
			return str;
		}

		byte[] bytes = md5.digest();
		StringBuffer buffer = new StringBuffer();

		for (byte b : bytes) {
			String temp = Integer.toHexString(b & 255);

			// Single-digit hex values are left-padded so every byte takes two characters; byte
			// 0x0A becomes "0a", not "a".
			if (temp.length() == 1) {
				buffer.append("0").append(Integer.toHexString(b & 255));
			} else {
				buffer.append(Integer.toHexString(b & 255));
			}
		}
		str = buffer.toString();
		return str;
	}

	/**
	 * 获取公告
	 */
	public void getBulletinList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// channel is appended unencoded and aid is left empty; the body is handed to Unity
				// as is on a 200 reply.
				HttpGet httpGet = new HttpGet(gss_url + "/service/bulletin/list" + "?channel=" + channel + "&aid=");

				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
					if (httpResponse == null) {
						JavaCallUnity.onGetBulletinFailed();
					} else if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.i(TAG, "getBulletinList httpResponse" + result);

						JavaCallUnity.onGetBulletinSuccessWithResult(result);
					} else {
						JavaCallUnity.onGetBulletinFailed();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					JavaCallUnity.onGetBulletinFailed();
				} catch (IOException e) {
					e.printStackTrace();
					JavaCallUnity.onGetBulletinFailed();
				}
			}
		}).start();
	}

	/**
	 * 获取本机第一个非回环IP地址。
	 * 
	 * @return 本机IP地址。
	 */
	public String getLocalIpAddressByGPRS() {
		// Returns the first non-loopback address in the order the interfaces and their addresses
		// are enumerated, which may be IPv4 or IPv6; null when none exists or enumeration fails.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface ni = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}

	// 生成订单号
	public void getOrder(final String pId, final String price, final String secretData) {

		Log.i(TAG, "生成订单，PID = " + pId + ", Price = " + price + ", SecretData = " + secretData);
		final String ts = getTimeStamp();
		// Sign base order is game receipts, app id, uid, product id, price, timestamp and app key;
		// gss_uid must already be set by a login.
		String signOriginal = secretData + gss_appid + gss_uid + pId + price + ts + gss_appkey;
		final String sign = get32MD5Str(signOriginal);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost(gss_url + "/service/order/number");
				// Body is built by hand with each text value URL-encoded; ts and sign are appended
				// raw since they are digits and hex.
				String postString = "gss_appid=" + formValue(gss_appid) + "&gss_uid="
						+ formValue(gss_uid) + "&item_id=" + formValue(pId) + "&order_money=" + formValue(price)
						+ "&game_receipts=" + formValue(secretData) + "&ts=" + ts + "&sign=" + sign;
				try {
					Log.i(TAG, "getOrder postString = " + postString);
					httpPost.setEntity(new StringEntity(postString));
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);

					if (httpResponse == null) {
						Log.i(TAG, "getOrder httpResponse null");
						hideGameLoading();

					}

					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						Log.i(TAG, "getOrder success");
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.i(TAG, "getOrder result = " + result);
						JSONObject jsonObj = new JSONObject(result);
						String status = jsonObj.getString("status");
						// status is read as a string here, unlike the integer read in login.
						if (status.equals("0")) {
							JSONObject data = new JSONObject(jsonObj.getString("data"));
							String orderNum = data.getString("number");
							Log.i(TAG, "生成订单成功，order_id = " + orderNum);

							hideGameLoading();
							Bundle bundle = new Bundle();
							bundle.putString("productId", pId);
							bundle.putString("orderNum", orderNum);
							// The new order number goes to Helper together with the product id;
							// every other outcome only hides the loading state.
							Helper.sendMessage(MessageType.MSG_SDKPayment.ordinal(), bundle);
						} else {
							Log.i(TAG, "生成订单失败");
							hideGameLoading();
						}
					} else {
						Log.i(TAG, "getOrder not 200");
						hideGameLoading();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					hideGameLoading();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					hideGameLoading();
				} catch (IOException e) {
					e.printStackTrace();
					hideGameLoading();
				} catch (JSONException e) {
					e.printStackTrace();
					hideGameLoading();
				}
			}
		}).start();
	}

	/**
	 * A null or empty URL counts as a failure straight away, which moves on to the next URL on the
	 * caller's thread.
	 */
	public void getSvrList(final String url) {
		if (Helper.isNullOrEmpty(url)) {
			getSvrlistFailure();
            return;
        }
		Log.i(TAG, "getSvrList -> " + url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(url);

					HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
					if (httpResponse == null) {
						Log.i(TAG, "getSvrList response null");
						getSvrlistFailure();
					} else if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// A 200 reply is decoded as UTF-8 and passed to Unity unparsed; any other
						// status or exception counts as a failure of this URL.
						String utf8SvrList = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

						Log.i(TAG, "getSvrList httpResponse" + utf8SvrList);
						JavaCallUnity.onGetServerListSuccess(utf8SvrList);
					} else {
						Log.i(TAG, "getSvrList response code not 200");
						getSvrlistFailure();
					}
				}catch (ClientProtocolException e) {
					getSvrlistFailure();
					Log.e(TAG, "", e);
				} catch (IOException e) {
					getSvrlistFailure();
					Log.e(TAG, "", e);
				} catch (Exception e) {
					getSvrlistFailure();
					Log.e(TAG, "", e);
				}
			}
		}).start();
	}
	
	/**
	 * Resets the retry state and starts with the default URL. With "a,b", urls becomes [default,
	 * a, b] and the length is 3.
	 */
	public void getSvrList(final String defaultUrl, final String getSvrListUrls) {
		getSvrlistUrlCount = 0;
		// An empty list string still splits into one empty entry, so that entry becomes one more
		// immediate failure.
		String[] array = getSvrListUrls.split(",");
		getSvrlistUrlLength = array.length + 1;

		urls = new ArrayList<String>();
		urls.add(defaultUrl);
		for (String url : array) {
			urls.add(url);
		}
		getSvrList(urls.get(0));
	}

	/**
	 * Tells the service which server and role the logged-in passport entered; the result is only
	 * logged, and a 200 reply sends MSG_LoginWithServerSuccessInGame to Helper.
	 */
	public void onLoginWithServer(final String server_id, final String role_info) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost(gss_url + "/service/game/login2game");
				StringEntity entity = null;
				try {
					entity = new StringEntity("server_id=" + formValue(server_id) + "&role_info=" + formValue(role_info)
							+ "&gss_appid=" + formValue(gss_appid) + "&passport=" + formValue(gss_passport));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				httpPost.setEntity(entity);

				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
					if (httpResponse == null) {
						Log.i(TAG, "onLoginWithServer response null");
					} else if (httpResponse.getStatusLine().getStatusCode() == 200) {
						Log.i(TAG, "onLoginWithServer success");
						Helper.sendMessage(MessageType.MSG_LoginWithServerSuccessInGame.ordinal(), null);
					} else {
						Log.i(TAG, "onLoginWithServer failed");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();// thread

	}

	/**
	 * Redeems an activation code for the current passport with the given area, character and
	 * level.
	 */
	public void VerifyActiveCode(final String key, final String areaId, final String characterId, final String level) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpPost httpPost = new HttpPost(gss_url + "/service/coupon/activation/account");
				String postStr = "gss_appid=" + formValue(gss_appid) + "&coupon=" + formValue(key)
						+ "&passport=" + formValue(gss_passport) + "&areaid=" + formValue(areaId) + "&characterid="
						+ formValue(characterId) + "&level=" + formValue(level);
				Log.i(TAG, "VerifyActiveCode postStr = " + postStr);

				try {
					httpPost.setEntity(new StringEntity(postStr));
				} catch (UnsupportedEncodingException e1) {
					JavaCallUnity.onLoginFailed("");
					e1.printStackTrace();
				}

				try {
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);

					if (httpResponse == null) {
						JavaCallUnity.onLoginFailed("");
					} else if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.i(TAG, "VerifyActiveCode httpResponse" + result);
						JSONObject jsonObj = new JSONObject(result);
						int status = jsonObj.getInt("status");
						String tips = null;
						// Status 0 replaces the stored passport and uid with this response; the
						// known error codes and any other status become a toast message.
						switch (status) {
						case 0:
							gss_passport = result;
							gss_uid = jsonObj.getString("gss_uid");
							JSONObject data1 = new JSONObject(jsonObj.getString("data1"));
							boolean is_activation = data1.getBoolean("is_activation");
							// onActiveSuccess fires only when data1 reports is_activation true;
							// otherwise status 0 ends with no callback and no toast.
							if (is_activation) {
								JavaCallUnity.onActiveSuccess(result);
							}
							break;
						case 33001:
							tips = "激活码不存在，请重新输入";
							break;
						case 33002:
							tips = "激活码过期，请重新输入";
							break;
						case 33004:
							tips = "这个激活码已经使用过了，请重新输入";
							break;
						default:
							tips = "激活失败，错误码：" + status + "，请重新输入";
							break;
						}

						if (tips != null) {
							Helper.sendMessage(MessageType.MSG_MainShowToastMessage.ordinal(), tips);
						}

					} else {
						// Transport, HTTP and parse failures here are reported through the
						// login-failure callback.
						JavaCallUnity.onLoginFailed("");
					}
				} catch (ClientProtocolException e) {
					JavaCallUnity.onLoginFailed("");
					e.printStackTrace();
				} catch (IOException e) {
					JavaCallUnity.onLoginFailed("");
					e.printStackTrace();
				} catch (JSONException e) {
					JavaCallUnity.onLoginFailed("");
					e.printStackTrace();
				}
			}
		}).start();// thread
	}
}
