/*
 * Answers each request by path. Paths under the service prefix are parsed as a form, taken from
 * the query string when there is one and otherwise from the body, then dispatched by the rest of
 * the path; a JSON error gives 400 and an unknown service gives 404. A signed login that succeeds
 * records its gss_uid, and order numbers, game login and coupon activation accept only a uid
 * recorded that way, so login has to come first in each run. A coupon is checked for being known,
 * then unexpired, then unused, and once used it stays used for every account until the server
 * stops. Order numbers count up from the start time in seconds. Any other path is read whole into
 * memory from the folder, starting at the requested offset.
 */
package com.obvenor.standin;

import android.content.Context;
import android.content.pm.PackageManager;

import com.obvenor.xia_android.GssHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's GSS server and its file host, which can't be had here. It binds to
 * 127.0.0.1 and computes each answer from the request: the signed account login, order numbers,
 * the login to a game server, bulletins (bulletins.json of its folder) and activation codes, under
 * the path of GSS_Url. Every other path is a file of its folder, with "Range: bytes=N-" honoured.
 * Run on its own: GssStandIn PORT [FOLDER], serving GSS under /gss.
 */
public class GssStandIn implements HttpHandler {
	private final HttpServer server;
	private final File files;
	private final String service;
	private final String appKey;
	private final Set<String> gssUids = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, Long> couponExpiry = new HashMap<String, Long>();
	private final Set<String> usedCoupons = Collections.synchronizedSet(new HashSet<String>());
	private final AtomicLong orders = new AtomicLong(System.currentTimeMillis() / 1000);

	public GssStandIn(int port, String gssPath, File files, String appKey) throws IOException {
		this.files = files;
		this.service = gssPath + "/service/";
		this.appKey = appKey;
		couponExpiry.put("XIAWELCOME", Long.MAX_VALUE);
		couponExpiry.put("XIALAUNCH2015", 1451606400000L);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Serves on the host and path of the app's GSS_Url, and checks signs with the app's key. */
	public static GssStandIn forApp(Context context, File files, String appKey) throws Exception {
		Object url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.get("GSS_Url");
		URI gss = URI.create(String.valueOf(url));
		return new GssStandIn(gss.getPort(), gss.getPath(), files, appKey);
	}

	public static GssStandIn forApp(Context context, File files) throws Exception {
		return forApp(context, files, GssHelper.gss_appkey);
	}

	public static void main(String[] args) throws IOException {
		new GssStandIn(Integer.parseInt(args[0]), "/gss", new File(args.length > 1 ? args[1] : "stubs/gss-files"), GssHelper.gss_appkey);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (!path.startsWith(service)) {
				serveFile(exchange, new File(files, path));
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getRawQuery() != null) {
				body = exchange.getRequestURI().getRawQuery();
			}
			Map<String, String> form = form(body);
			switch (path.substring(service.length())) {
			case "account/login":
				send(exchange, 200, login(form));
				break;
			case "order/number":
				send(exchange, 200, order(form));
				break;
			case "game/login2game":
				boolean known = gssUids.contains(passportUid(form));
				send(exchange, known ? 200 : 403, new JSONObject().put("status", known ? 0 : 1003).toString());
				break;
			case "bulletin/list":
				JSONObject bulletins = new JSONObject(new String(Files.readAllBytes(new File(files, "bulletins.json").toPath()), StandardCharsets.UTF_8));
				Object list = bulletins.optJSONArray(form.get("channel"));
				send(exchange, 200, list == null ? "[]" : list.toString());
				break;
			case "coupon/activation/account":
				send(exchange, 200, activate(form));
				break;
			default:
				send(exchange, 404, "{\"status\":404}");
			}
		} catch (JSONException e) {
			send(exchange, 400, "{\"status\":400}");
		}
	}

	private String login(Map<String, String> form) throws JSONException, IOException {
		String validateInfo = form.get("validateInfo");
		String sign = md5(form.get("channelId") + URLEncoder.encode(String.valueOf(form.get("deviceid")), "UTF-8")
				+ form.get("gss_appid") + form.get("ts") + validateInfo + appKey);
		if (validateInfo == null || validateInfo.isEmpty() || !sign.equals(form.get("sign"))) {
			return new JSONObject().put("status", 1001).put("msg", "bad sign").toString();
		}
		String account = md5(form.get("channelId") + validateInfo).substring(0, 12);
		gssUids.add("g" + account);
		return new JSONObject().put("status", 0).put("gss_uid", "g" + account)
				.put("data1", new JSONObject().put("access_token", md5(validateInfo + form.get("ts")))
						.put("third_uid", "t" + account))
				.put("data2", new JSONObject().put("oid", "o" + account)).toString();
	}

	private String order(Map<String, String> form) throws JSONException {
		String sign = md5(form.get("game_receipts") + form.get("gss_appid") + form.get("gss_uid") + form.get("item_id")
				+ form.get("order_money") + form.get("ts") + appKey);
		if (!gssUids.contains(form.get("gss_uid")) || !sign.equals(form.get("sign"))) {
			return new JSONObject().put("status", "1002").put("msg", "unknown account or bad sign").toString();
		}
		return new JSONObject().put("status", "0")
				.put("data", new JSONObject().put("number", "XIA" + orders.incrementAndGet())).toString();
	}

	private String activate(Map<String, String> form) throws JSONException {
		String uid = passportUid(form);
		String coupon = form.get("coupon");
		int status = 0;
		if (!gssUids.contains(uid)) {
			status = 1003;
		} else if (!couponExpiry.containsKey(coupon)) {
			status = 33001;
		} else if (couponExpiry.get(coupon) < System.currentTimeMillis()) {
			status = 33002;
		} else if (!usedCoupons.add(coupon)) {
			status = 33004;
		}
		JSONObject answer = new JSONObject().put("status", status);
		if (status == 0) {
			answer.put("gss_uid", uid).put("data1", new JSONObject().put("is_activation", true));
		}
		return answer.toString();
	}

	/** The gss_uid of the passport, the JSON answer of a login, that the request carries. */
	private static String passportUid(Map<String, String> form) {
		try {
			return new JSONObject(form.get("passport")).getString("gss_uid");
		} catch (Exception e) {
			return null;
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void serveFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long length = file.length();
		long from = 0;
		String range = exchange.getRequestHeaders().getFirst("Range");
		boolean partial = range != null && range.matches("bytes=\\d+-");
		if (partial) {
			from = Long.parseLong(range.substring(6, range.length() - 1));
			if (from >= length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
		}
		byte[] data = new byte[(int) (length - from)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(from);
			in.readFully(data);
		}
		send(exchange, partial ? 206 : 200, data);
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 255));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
