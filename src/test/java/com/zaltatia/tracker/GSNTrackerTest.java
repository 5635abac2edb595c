/*
 * Drives the tracker through its static calls under Robolectric and checks what TrackingServer
 * records for each request: host, endpoint, parameters and the Result it answered. Setup starts
 * the server, sends AsyncTask work to one background thread and starts the tracker on a new
 * activity. It then empties REQUESTS so every test reads only its own traffic from index 0. After
 * each tracker call a test must run settle or idleFor before reading REQUESTS, because requests
 * finish on the background thread and their replies come back through the main looper.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.TrackingServer;
import stubs.TrackingServer.Request;

/** Each test starts as a game does and talks to the tracking server stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest
{
	/**
	 * With a single thread, tasks run one after another in submission order, so requests reach the
	 * server in call order and an empty task submitted last can only finish after all earlier
	 * ones.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private Activity activity;

	@Before
	public void startGame() throws Exception
	{
		// Later calls to start do nothing, so only the first test's setup opens the server. If the
		// port property is missing, Integer.getInteger returns null and unboxing it throws.
		TrackingServer.start(Integer.getInteger("https.proxyPort"), System.getProperty("javax.net.ssl.trustStore"),
				System.getProperty("javax.net.ssl.trustStorePassword"));
		// This is set before the activity and initTracker exist, so every tracker AsyncTask runs
		// on background, where settle can wait for it.
		ShadowPausedAsyncTask.overrideExecutor(background);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The tests expect this value back as DeviceID and uniqueid.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		GSNTracker.initTracker(activity);
		settle();
		// REQUESTS is static and outlives each test, so without this step the setup's traffic and
		// earlier tests' traffic would shift every index.
		TrackingServer.REQUESTS.clear();
	}

	@After
	public void stopBackground()
	{
		// JUnit creates a new instance for each test, so each test gets a fresh executor, and this
		// step stops its thread.
		background.shutdownNow();
	}

	/** Lets the AsyncTasks finish and their replies reach the main looper. */
	private void settle() throws Exception
	{
		// Handling a reply on the main looper can start a further task, so one pass is not enough;
		// three passes let chains that deep finish.
		for (int i = 0; i < 3; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// The 30-second limit makes a stuck request fail the test with TimeoutException
			// instead of hanging it.
			background.submit(() -> {}).get(30, TimeUnit.SECONDS);
		}
		// Delivers the replies that the last background pass posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(long millis) throws Exception
	{
		// Moves the paused looper's clock forward and fires delayed messages that fall due, for
		// example a timer 30 000 ms away when millis is 30 000. settle then lets the requests
		// those messages start finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Runs the calls while the server can't be reached, so each reply is empty. */
	private void offline(Runnable calls) throws Exception
	{
		String port = System.getProperty("https.proxyPort");
		// Port 0 takes any free port. The socket closes when the try ends, so nothing listens
		// there and every connection through that proxy port is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try
		{
			calls.run();
			// settle runs before the port is restored, so the background requests started by calls
			// also meet the refused port.
			settle();
		}
		finally
		{
			// Restored in finally so later calls and tests reach the server even if calls throws.
			System.setProperty("https.proxyPort", port);
		}
	}

	/** What the server got, as actiontype=Result. */
	private static List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		// result is the server's 1 or 0, so "INSTALL=1" means the log was well formed and signed
		// correctly.
		for (Request r : TrackingServer.REQUESTS)
			actions.add(r.params.get("actiontype") + "=" + r.result);
		return actions;
	}

	private static Request request(int index)
	{
		return TrackingServer.REQUESTS.get(index);
	}

	@Test
	public void startCollectsDeviceInfoAndLoadsAnUnconfirmedSource() throws Exception
	{
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("X1");
		ShadowBuild.setVersionRelease("15");
		Context app = activity.getApplicationContext();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setNetworkOperator("45204");
		shadowOf(phone).setNetworkOperatorName("Viet Mobile");
		// Sent while offline, so the source is never confirmed, and the test then expects the
		// restarted tracker to send it as SOURCE after INSTALL.
		offline(() -> GSNTracker.install("campaign-7"));

		GSNTracker.initTracker(activity);
		settle();
		GSNTracker.sendTracking();
		settle();

		assertEquals(List.of("INSTALL=1", "SOURCE=1"), actions());
		Request install = request(0);
		// MAC is expected empty, and AAIDorIDFV is expected empty because this test never calls
		// setAAID.
		assertEquals("{\"IP\":\"192.0.2.7\",\"DeviceModel\":\"Acme_X1\",\"DeviceID\":\"device-42\",\"MAC\":\"\",\"OSVersion\":\"15\"}",
				install.params.get("deviceinfo"));
		assertEquals("device-42", install.params.get("uniqueid"));
		assertEquals("45204", install.params.get("NetworkOperator"));
		assertEquals("Viet Mobile", install.params.get("NetworkName"));
		assertEquals(activity.getPackageName(), install.params.get("PackageName"));
		assertEquals("", install.params.get("AAIDorIDFV"));
		assertEquals("{\"Source\":\"campaign-7\"}", request(1).params.get("sourceinfo"));
	}

	@Test
	public void endpointsFollowTheLastChoice() throws Exception
	{
		GSNTracker.setEnableLog(true);
		// Logging is turned on before the loop so that logLoadStart reaches the DEBUG endpoint.
		Runnable[] choices = {
				() -> GSNTracker.changeLocalURL(GSNTracker.LOCAL_SEA),
				() -> GSNTracker.changeLocalURL(GSNTracker.LOCAL_INDIA),
				() -> GSNTracker.setTestSDK(true),
				() -> GSNTracker.changeLocalURL(GSNTracker.LOCAL_VIETNAM),
				() -> GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST) };
		// Each host matches the choice at the same index. The third and fifth entries are equal,
		// and LOCAL_VIETNAM after setTestSDK(true) gets its own host, so the last call decides.
		String[] hosts = { "trackingsea.example", "trackingin.example", "203.0.113.28", "tracking.example", "203.0.113.28" };
		for (int i = 0; i < choices.length; i++)
		{
			TrackingServer.REQUESTS.clear();
			choices[i].run();
			GSNTracker.sendTracking();
			GSNTracker.logLoadStart();
			settle();
			// After the clear, request(0) is sendTracking's LOG request and request(1) is
			// logLoadStart's DEBUG request, because they run in call order.
			assertEquals(hosts[i] + TrackingServer.LOG, request(0).host + request(0).endpoint);
			assertEquals(hosts[i] + TrackingServer.DEBUG, request(1).host + request(1).endpoint);
		}
	}

	@Test
	public void appIdentityTravelsInUrlsAndSignatures() throws Exception
	{
		GSNTracker.setPartnerID("P7");
		GSNTracker.setAppInfo("Tala", "2.1");
		GSNTracker.setAAID("ad-1");
		GSNTracker.setEnableLog(true);
		GSNTracker.sendTracking();
		GSNTracker.logLoadStart();
		settle();

		// Result 1 on both means the server's MD5 check, which uses partnerid and appname,
		// accepted the signature built from these values.
		assertEquals(List.of("INSTALL=1", "LOAD_START=1"), actions());
		for (Request r : TrackingServer.REQUESTS)
		{
			assertEquals("P7", r.params.get("partnerid"));
			assertEquals("Tala", r.params.get("appname"));
			assertEquals("2.1", r.params.get("appVersion"));
			assertEquals("Android", r.params.get("appOS"));
			assertEquals("ad-1", r.params.get("AAIDorIDFV"));
		}
	}

	@Test
	public void openTrackingSendsInstallUntilConfirmedThenActive() throws Exception
	{
		for (int i = 0; i < 3; i++)
		{
			GSNTracker.sendTracking();
			settle();
		}
		// Once the first INSTALL is answered with Result 1, later calls send ACTIVE instead.
		assertEquals(List.of("INSTALL=1", "ACTIVE=1", "ACTIVE=1"), actions());
	}

	@Test
	public void installSourceIsHeardAndSentUntilConfirmed() throws Exception
	{
		List<String> heard = new ArrayList<>();
		GSNTracker.setListener(heard::add);
		GSNTracker.install("plain-1");
		settle();
		GSNTracker.installSource("gg-1");
		GSNTracker.installSourceFB("fb-1");
		settle();

		assertEquals(List.of("plain-1", "gg-1", "fb-1"), heard);
		// The listener hears all three sources, but only plain-1 is sent, because its Result 1
		// confirms a source and later ones are not sent.
		assertEquals(List.of("SOURCE=1"), actions());
		assertEquals("{\"Source\":\"plain-1\"}", request(0).params.get("sourceinfo"));
	}

	@Test
	public void loginStartsAliveLogsUntilAliveIsDisabled() throws Exception
	{
		GSNTracker.login("1001", "ZING", "open-1", "Ngoc Anh");
		settle();
		assertEquals(List.of("LOGIN=1"), actions());
		assertEquals("{\"AccountID\":\"1001\",\"AccountType\":\"ZING\",\"OpenAccount\":\"open-1\",\"ZingName\":\"Ngoc Anh\"}",
				request(0).params.get("accountinfo"));

		idleFor(29_999);
		assertEquals(1, TrackingServer.REQUESTS.size());
		// The first ALIVE falls due at exactly 30 000 ms, since 29 999 ms brought nothing. Another
		// 30 000 ms brings the second.
		idleFor(1);
		idleFor(30_000);
		assertEquals(List.of("LOGIN=1", "ALIVE=1", "ALIVE=1"), actions());
		assertEquals("Ngoc Anh", request(1).params.get("ZingName"));
		assertEquals("1001", request(1).params.get("ZingID"));

		GSNTracker.setEnableAlive(false);
		// Three whole periods pass and nothing is sent once alive is off.
		idleFor(90_000);
		assertEquals(3, TrackingServer.REQUESTS.size());
	}

	@Test
	public void activeGameSendsActiveWithItsAppInfo() throws Exception
	{
		GSNTracker.activeGame("Chess", "2.0");
		settle();
		assertEquals(List.of("ACTIVE=1"), actions());
		assertEquals("Chess", request(0).params.get("appname"));
		assertEquals("2.0", request(0).params.get("appVersion"));
	}

	@Test
	public void installGameSendsInstallSignedForItsPartnerAndApp() throws Exception
	{
		GSNTracker.installGame("P9", "Chess", "2.0");
		settle();
		assertEquals(List.of("INSTALL=1"), actions());
		assertEquals("P9", request(0).params.get("partnerid"));
		assertEquals("Chess", request(0).params.get("appname"));
		assertEquals("2.0", request(0).params.get("appVersion"));
	}

	@Test
	public void debugLogsGoFilteredAndSignedToTheDebugEndpoint() throws Exception
	{
		GSNTracker.setEnableLog(true);
		GSNTracker.logLoadStart();
		GSNTracker.logLoadSuccess(true);
		GSNTracker.logUpdateError("disk full & more\r\n|");
		GSNTracker.logJSError("main.js", "12", "x|y\n", "7");
		GSNTracker.logImageLoadFail("bg.png\r");
		GSNTracker.logLoginFail("google", "timeout", "a|b", "no\nnet");
		settle();

		assertEquals(List.of("LOAD_START=1", "LOAD_SUCCESS=1", "UPDATE_ERROR=1", "JS_ERROR=1", "IMAGE_LOADFAIL=1", "LOGIN_FAIL=1"),
				actions());
		for (Request r : TrackingServer.REQUESTS)
			assertEquals(TrackingServer.DEBUG, r.endpoint);
		assertEquals("SKIP_UPDATE", request(1).params.get("Message"));
		// The & and spaces survive the round trip while the carriage return, line feed and pipe
		// are gone.
		assertEquals("disk full & more", request(2).params.get("ErrorMessage"));
		assertEquals("xy", request(3).params.get("ErrorMessage"));
		assertEquals("main.js", request(3).params.get("FileName"));
		assertEquals("bg.png", request(4).params.get("ErrorMessage"));
		assertEquals("ab", request(5).params.get("AccountName"));
		assertEquals("nonet", request(5).params.get("ErrorMessage"));
	}

	@Test
	public void clearCacheInTestModeForgetsInstallAndSource() throws Exception
	{
		GSNTracker.setTestSDK(true);
		GSNTracker.sendTracking();
		GSNTracker.installSource("gg-1");
		settle();
		GSNTracker.clearCache();
		GSNTracker.sendTracking();
		GSNTracker.installSourceFB("fb-1");
		settle();

		// In test mode clearCache forgets the confirmed install and source, so both are sent
		// again. Without a Type field sourceinfo comes from install, with Type FB from
		// installSourceFB.
		assertEquals(List.of("INSTALL=1", "SOURCE=1", "INSTALL=1", "SOURCE=1"), actions());
		assertEquals("{\"Type\":\"FB\",\"Source\":\"fb-1\"}", request(3).params.get("sourceinfo"));
	}

	@Test
	public void emptySourcesSendNothingAndCallNoListener() throws Exception
	{
		List<String> heard = new ArrayList<>();
		GSNTracker.setListener(heard::add);
		GSNTracker.install(null);
		GSNTracker.installSource("");
		GSNTracker.installSourceFB(null);
		settle();
		assertTrue(heard.isEmpty());
		// The tests expect null and empty sources to be dropped before the listener is called or
		// anything is sent.
		assertTrue(TrackingServer.REQUESTS.isEmpty());
	}

	@Test
	public void unansweredLogsChangeNothing() throws Exception
	{
		offline(() ->
		{
			GSNTracker.sendTracking();
			GSNTracker.installSource("gg-0");
			GSNTracker.login("1001", "ZING", "", "");
		});
		// An unanswered login starts no ALIVE, so 30 000 ms pass with nothing sent.
		idleFor(30_000);
		GSNTracker.sendTracking();
		GSNTracker.installSource("gg-0");
		settle();

		// Failed sends confirm nothing: INSTALL is sent rather than ACTIVE, and gg-0 is sent as a
		// source again.
		assertEquals(List.of("INSTALL=1", "SOURCE=1"), actions());
		assertEquals("{\"Type\":\"GG\",\"Source\":\"gg-0\"}", request(1).params.get("sourceinfo"));
	}

	@Test
	public void debugLogsAndClearCacheHoldOutsideTheirModes() throws Exception
	{
		GSNTracker.logLoadStart();
		GSNTracker.logLoadSuccess(false);
		GSNTracker.logUpdateError("e");
		GSNTracker.logJSError("f", "1", "e", "1");
		GSNTracker.logImageLoadFail("e");
		GSNTracker.logLoginFail("t", "e", "a", "e");
		GSNTracker.sendTracking();
		settle();
		GSNTracker.clearCache();
		GSNTracker.sendTracking();
		settle();
		// Without setEnableLog the six debug logs send nothing. Without test mode clearCache keeps
		// the install confirmed, so the second call sends ACTIVE.
		assertEquals(List.of("INSTALL=1", "ACTIVE=1"), actions());
	}

	@Test
	public void filterStringStripsLineBreaksPipesAndTheirEscapes()
	{
		// The tail "%5%5CrCr" loses "%5Cr" and leaves a new "%5Cr", which must also go, so
		// stripping repeats until no escape is left.
		assertEquals("abcd", GSNTracker.filterString("a\r\nb|c%5Cr%5Cn%7Cd%5%5CrCr"));
		assertNull(GSNTracker.filterString(null));
	}
}
