/*
 * Runs MainActivity under Robolectric against a local GSS server from GssStandIn and checks what
 * reaches Unity, the SDK and the screen for each server-backed feature. Each test starts a server
 * on the shipped files, builds the activity and waits for its launch work with settle(). serve()
 * swaps in a server over other files, such as a TemporaryFolder filled by file(). Calls from Unity
 * go through UnityStandIn.call. settle() follows each call whose answer comes later, before any
 * assertion reads the logged messages. Those messages accumulate over a test, so counts and
 * indices include earlier answers.
 */
package com.obvenor.activity;

import static com.obvenor.standin.UnityStandIn.call;
import static com.obvenor.standin.UnityStandIn.messages;
import static com.obvenor.standin.UnityStandIn.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.util.Base64;
import android.widget.TextView;

import com.obvenor.standin.GssStandIn;
import com.obvenor.xia_android.GssHelper;
import com.obvenor.xia_android.UpdateTool;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Launch, login, server list, purchase, bulletins, activation codes and the app update, against the GSS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GssTest {
	/**
	 * Per-test directory whose files serve() can offer in place of the shipped ones; file() writes
	 * into it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Files the server answers from by default; the path is relative, so tests must run with the
	 * project directory as the working directory.
	 */
	private static final File SHIPPED = new File("stubs/gss-files");
	/**
	 * The current server: serve() replaces it and stop() ends whichever one is current after each
	 * test.
	 */
	private GssStandIn gss;
	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		// The server comes up before the activity so that requests made during setup find it, and
		// the following settle() lets those answers arrive before a test begins.
		serve(SHIPPED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
	}

	@After
	public void stop() {
		gss.stop();
	}

	private void serve(File files) throws Exception {
		// The URLs the tests use name one fixed port for every server, so the old server must stop
		// before a new one can listen there; on the first call there is none.
		if (gss != null) {
			gss.stop();
		}
		gss = GssStandIn.forApp(RuntimeEnvironment.getApplication(), files);
	}

	private File file(String path, String content) throws Exception {
		// The path is relative to the served root, so a file written as "cdn/goods_mapping.json"
		// is found at that path on the server. Parent folders are created first, and the text is
		// written as UTF-8, replacing any earlier content.
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void loginAndBuyProduct1(String price) throws Exception {
		// Logs in first, since an order made without an account stops at the server, as
		// anOrderForNoAccount shows.
		call("login");
		settle();
		// Product "1" maps to xia.gold.60 in the shipped mapping, and "9527" reaches the SDK as
		// roleId. The third argument, with &, + and a space, never shows up in the passthrough,
		// which holds only cp_order_id.
		call("paymentWithParameters", "1", "1", "role=9527&realm=1+2 3", price, "1", "9527");
		settle();
	}

	@Test
	public void launchReadsSettingsInitialisesTheSdkAndFindsTheClientCurrent() {
		assertTrue(activity.getApplication() instanceof App);
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// The SDK's first logged call is its initialisation with this activity.
		assertTrue(messages("SDK").get(0).startsWith("initInActivity MainActivity"));
		assertEquals("4001", GssHelper.channel_id);
		assertEquals("2001", GssHelper.cmbi_channel_id);
		assertEquals("http://127.0.0.1:10609/gss", GssHelper.gss_url);
		assertEquals("1001", GssHelper.gss_appid);
		// Umeng's two launch messages; tests that read Umeng later skip these two.
		assertEquals(Arrays.asList("updateOnlineConfig", "setDebugMode false"), messages("Umeng"));
		// No dialog means no update was offered, so the shipped client version counts as current.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void loginVerifiesTheTokenWithGssAndTellsUnityAndTheSdk() throws Exception {
		call("login");
		settle();
		List<String> logins = messages("Unity", "RootProxy.didLoginCallback ");
		assertEquals(1, logins.size());
		// The same 12-character id comes back three times with different prefixes: gss_uid "g"+id
		// goes to Unity, and channelOid "o"+id and gameUid "t"+id go to the SDK. For gss_uid
		// "gabc123def456" the SDK sees channelOid=oabc123def456.
		Matcher account = Pattern.compile("\"gss_uid\":\"g(\\w+)\".*\"access_token\":\"(\\w+)\"").matcher(logins.get(0));
		assertTrue(account.find());
		assertEquals(account.group(1).length(), 12);
		List<String> verified = messages("SDK", "tokenVerify true");
		assertEquals(1, verified.size());
		// PlatformGame logs GameInfo after " | " as comma-separated fields ending with gameUid,
		// which is why these checks rely on the trailing commas and on endsWith.
		assertTrue(verified.get(0).contains("token=" + account.group(2) + ","));
		assertTrue(verified.get(0).contains("channelOid=o" + account.group(1) + ","));
		assertTrue(verified.get(0).endsWith("gameUid=t" + account.group(1)));
	}

	@Test
	public void aRefusedOrMalformedLoginToastsAndTellsUnity() throws Exception {
		gss.stop();
		// A server made with the extra argument "another key" refuses the app's login, so Unity
		// gets only the failure and the SDK is never told the token was verified.
		gss = GssStandIn.forApp(RuntimeEnvironment.getApplication(), SHIPPED, "another key");
		call("login");
		settle();
		assertEquals(Arrays.asList("RootProxy.didLoginFailed "), messages("Unity", "RootProxy.didLogin"));
		assertEquals("登录失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertTrue(messages("SDK", "tokenVerify true").isEmpty());

		// Second case: the login answer is {"status":0} with no account. gss_url is pointed at the
		// folder holding it, and the count of 2 includes the first failure.
		serve(folder.getRoot());
		file("malformed/service/account/login", "{\"status\":0}");
		GssHelper.gss_url = "http://127.0.0.1:10609/malformed";
		call("login");
		settle();
		assertEquals(2, messages("Unity", "RootProxy.didLoginFailed ").size());
	}

	@Test
	public void serverListComesFromThePrimaryThenTheJumpHostsElseFails() throws Exception {
		// The expected answer is the shipped file for client version 1.0.0 and channel 4001,
		// passed to Unity unchanged after the method name.
		String list = new String(Files.readAllBytes(new File(SHIPPED, "cdn/serverlist/1.0.0/4001.json").toPath()), StandardCharsets.UTF_8);
		call("getServerList");
		settle();
		assertEquals(Arrays.asList("RootProxy.onGetServerListSuccessWithResult " + list), messages("Unity", "RootProxy.onGetServerList"));

		// Without the cdn/ file, a list at serverlist/1.0.0/4001.json under the server root is
		// used; it is the second answer Unity sees.
		serve(folder.getRoot());
		file("serverlist/1.0.0/4001.json", "{\"servers\":[\"jump\"]}");
		call("getServerList");
		settle();
		assertEquals("RootProxy.onGetServerListSuccessWithResult {\"servers\":[\"jump\"]}",
				messages("Unity", "RootProxy.onGetServerList").get(1));

		// With neither file present, Unity gets one failure with empty text as the third answer.
		serve(folder.newFolder("empty"));
		call("getServerList");
		settle();
		List<String> answers = messages("Unity", "RootProxy.onGetServerList");
		assertEquals(Arrays.asList("RootProxy.onGetServerListFailed "), answers.subList(2, answers.size()));

		// Calling GssHelper directly with a URL the server cannot answer and an empty second
		// argument also ends in a failure, the second in this test.
		new GssHelper().getSvrList("http://127.0.0.1:10609/serverlist.json", "");
		settle();
		assertEquals(2, messages("Unity", "RootProxy.onGetServerListFailed").size());
	}

	@Test
	public void purchasePaysTheMappedGoodsWithTheOrderInThePassthrough() throws Exception {
		// Price "6" reaches the SDK as goodsPrice=6.0, and pushInfo carries the passthrough as
		// Base64 text.
		loginAndBuyProduct1("6");
		List<String> pays = messages("SDK", "pay ");
		assertEquals(1, pays.size());
		assertTrue(pays.get(0).contains("goodsRegisterId=xia.gold.60, goodsPrice=6.0,"));
		assertTrue(pays.get(0).contains("roleId=9527,"));
		Matcher pushInfo = Pattern.compile("pushInfo=(\\S+) ").matcher(pays.get(0));
		assertTrue(pushInfo.find());
		// Decoded with Android's Base64, the passthrough must be exactly one JSON object whose
		// cp_order_id is "XIA" followed by digits.
		String passthrough = new String(Base64.decode(pushInfo.group(1), Base64.DEFAULT), StandardCharsets.UTF_8);
		assertTrue(passthrough, passthrough.matches("\\{\"cp_order_id\":\"XIA\\d+\"\\}"));

		// The list is cached: a second order pays at once; an unmapped product pays nothing.
		call("paymentWithParameters", "2", "1", "secret", "30", "1", "9527");
		// Both orders go out before one settle(). The catalogue from the first order's goodsData
		// is reused: product 2 pays xia.gold.300, and product 9 has no mapping. In all, the SDK
		// sees two pays and one goodsData.
		call("paymentWithParameters", "9", "1", "secret", "1", "1", "9527");
		settle();
		assertEquals(1, messages("SDK", "goodsData").size());
		pays = messages("SDK", "pay ");
		assertEquals(2, pays.size());
		assertTrue(pays.get(1).contains("goodsRegisterId=xia.gold.300,"));
	}

	@Test
	public void withTheMappingFromTheServerItsFileMapsTheProduct() throws Exception {
		// Setting this metadata and building a second activity makes the app read the mapping from
		// the server. There, product 1 is xia.gold.300 instead of the shipped xia.gold.60, and
		// price 30 matches that item.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString("Used_Mapping_From_CDN", "true");
		serve(folder.getRoot());
		file("cdn/goods_mapping.json", "{\"channels\":[{\"channel\":\"4001\",\"mapping\":{\"1\":\"xia.gold.300\"}}]}");
		Robolectric.buildActivity(MainActivity.class).setup();
		loginAndBuyProduct1("30");
		assertTrue(messages("SDK", "pay ").get(0).contains("goodsRegisterId=xia.gold.300,"));
	}

	@Test
	public void anOrderForNoAccountStopsAtTheServerAndHidesTheLoading() throws Exception {
		// No login: this server knows no account of the app's.
		call("paymentWithParameters", "1", "1", "secret", "6", "1", "9527");
		settle();
		// The loading block is shown and hidden with nothing in between, and the SDK is never
		// asked for goods.
		assertEquals(Arrays.asList("RootProxy.showBlock ", "RootProxy.hideBlock "), messages("Unity"));
		assertTrue(messages("SDK", "goodsData").isEmpty());
	}

	@Test
	public void sdkResult101RefetchesTheGoodsAndDropsThePendingOrder() throws Exception {
		loginAndBuyProduct1("6");
		// State 101 makes the app ask for goods again, and the 800 answer that follows triggers no
		// second pay. State 100 then leaves hideBlock as the last Unity message.
		activity.onCommonResult("{\"state_code\":101}");
		settle();
		assertEquals(2, messages("SDK", "goodsData").size());
		assertEquals(1, messages("SDK", "pay ").size());
		activity.onCommonResult("{\"state_code\":100}");
		assertTrue(messages("Unity").get(messages("Unity").size() - 1).equals("RootProxy.hideBlock "));
	}

	@Test
	public void bulletinsComeFromGssOrEmpty() throws Exception {
		call("getBulletinList");
		settle();
		List<String> bulletins = messages("Unity", "RootProxy.onGetBulletinSuccessWithResult ");
		assertTrue(bulletins.get(0).contains("\"title\":\"Welcome\""));
		gss.stop();
		call("getBulletinList");
		settle();
		// With the server stopped, the bulletin call still succeeds, with empty text, as the
		// second bulletin answer.
		assertEquals("RootProxy.onGetBulletinSuccessWithResult ", messages("Unity", "RootProxy.onGetBulletin").get(1));
	}

	@Test
	public void anActivationCodeWorksOnceThenToastsAsUsed() throws Exception {
		call("login");
		settle();
		// The first use of the code returns is_activation true to Unity.
		call("verifyActiveCode", "XIAWELCOME", "1", "9527", "10");
		settle();
		List<String> active = messages("Unity", "RootProxy.didActive ");
		assertEquals(1, active.size());
		assertTrue(active.get(0).contains("\"is_activation\":true"));
		// Reusing the same code gives the used-code toast and no second didActive.
		call("verifyActiveCode", "XIAWELCOME", "1", "9527", "10");
		settle();
		assertEquals("这个激活码已经使用过了，请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals(1, messages("Unity", "RootProxy.didActive ").size());
	}

	@Test
	public void unknownExpiredAndOtherActivationCodesToastTheirOwnText() throws Exception {
		call("login");
		settle();
		call("verifyActiveCode", "NOSUCHCODE", "1", "9527", "10");
		settle();
		assertEquals("激活码不存在，请重新输入", ShadowToast.getTextOfLatestToast());
		call("verifyActiveCode", "XIALAUNCH2015", "1", "9527", "10");
		settle();
		assertEquals("激活码过期，请重新输入", ShadowToast.getTextOfLatestToast());
		// The new server has no record of the login made on the old one, so the code fails with
		// GSS error 1003, which the toast shows.
		serve(SHIPPED); // a new server knows no account yet
		call("verifyActiveCode", "XIAWELCOME", "1", "9527", "10");
		settle();
		assertEquals("激活失败，错误码：1003，请重新输入", ShadowToast.getTextOfLatestToast());
		assertTrue(messages("Unity", "RootProxy.didActive ").isEmpty());
	}

	@Test
	public void aForcedNewerVersionOffersTheUpdateAndRefusesAPackageNotSignedLikeTheApp() throws Exception {
		serve(folder.getRoot());
		// This version file for client 1.0.0 on channel 4001 names 1.0.1 as current and forced,
		// with the description "Kunlun". The offer dialog shows both once the launch settles.
		file("cdn/clientversion/1.0.0/4001.json", "{\"CurrentVersion\":\"1.0.1\",\"VersionList\":{\"1.0.1\":{\"UpdateDesc\":\"Kunlun\","
				+ "\"DownloadUrl\":\"http://127.0.0.1:10609/cdn/update/1.0.1.apk\",\"IsForceUpdate\":\"true\"}}}");
		file("cdn/update/1.0.1.apk", "not a package signed like the app");
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本:1.0.1\n更新内容：Kunlun", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

		// Accepting the offer downloads the file from the server; its content is not a package
		// signed like the app, so the failure dialog follows.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载失败!", ((TextView) failure.findViewById(android.R.id.message)).getText().toString());
		// The download folder is created under the app's files directory, but no 1.0.1.pkg is left
		// in it after the failure.
		File saved = new File(activity.getFilesDir(), "xia_updatepkg_changyou");
		assertTrue(saved.isDirectory());
		assertFalse(new File(saved, "1.0.1.pkg").exists());
	}

	@Test
	public void aDownloadResumesFromWhatIsAlreadyThereOrStartsOverAndFailsOnAnError() throws Exception {
		serve(folder.getRoot());
		file("cdn/update/1.0.1.apk", "0123456789abcdef");
		// Seven of the sixteen bytes are already on disk. The call returns 1 on success, and the
		// file ends as exactly the sixteen served bytes, not twenty-three.
		File partial = file("partial.pkg", "0123456");
		assertEquals(1, UpdateTool.downloadFile("http://127.0.0.1:10609/cdn/update/1.0.1.apk", partial.getPath(), null));
		assertEquals("0123456789abcdef", new String(Files.readAllBytes(partial.toPath()), StandardCharsets.UTF_8));
		// Downloading again onto the complete file also succeeds and still leaves sixteen bytes.
		assertEquals(1, UpdateTool.downloadFile("http://127.0.0.1:10609/cdn/update/1.0.1.apk", partial.getPath(), null));
		assertEquals(16, partial.length());

		file("partial.pkg", "0123456");
		// A file the server lacks returns 0 and leaves the seven bytes on disk untouched.
		assertEquals(0, UpdateTool.downloadFile("http://127.0.0.1:10609/cdn/update/1.0.2.apk", partial.getPath(), null));
		assertEquals("0123456", new String(Files.readAllBytes(partial.toPath()), StandardCharsets.UTF_8));

		// A host that ignores Range and sends the whole file chunked, with no length.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", exchange -> {
			// Length 0 makes the JDK server send a chunked body with no Content-Length. The
			// handler never looks at the request's Range, so the whole file always comes from byte
			// 0.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		whole.start();
		try {
			assertEquals(1, UpdateTool.downloadFile("http://127.0.0.1:" + whole.getAddress().getPort() + "/1.0.1.apk", partial.getPath(), null));
		} finally {
			whole.stop(0);
		}
		// The seven bytes already there are replaced, not kept in front, so the result is the
		// sixteen bytes once.
		assertEquals("0123456789abcdef", new String(Files.readAllBytes(partial.toPath()), StandardCharsets.UTF_8));
	}
}
