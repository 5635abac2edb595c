/*
 * Records installs, install sources, logins, app activations, periodic alive pings and optional
 * load or error events for an Android app by sending signed HTTP GET requests to a tracking
 * server. initTracker must run first: it builds the single shared instance, gathers device,
 * network and advertising-ID data once, and reloads any install source still awaiting server
 * confirmation from SharedPreferences. Every request path builds a query string from the shared
 * fields, sets actionTime and actionType, computes an MD5 signature over them, and runs a
 * TrackerServices task whose reply is passed to onResponseService. Server replies drive the
 * persisted state: a confirmed install clears the first-open flag, a confirmed source marks the
 * source as logged, and a login reply starts the repeating alive loop.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry points are static wrappers acting on _inst; most of them catch every exception and
 * only log it, so a call made before initTracker ends with a log line because _inst is still null.
 */
public class GSNTracker
{
	/**
	 * Partner id used in request URLs and signatures until setPartnerID replaces it; clear applies
	 * it at construction.
	 */
	private static final String DEFAULT_PARTNER 			= "GSN";
	public static final String SDK_VERSION 					= "GSNTracker 3.5";
	public static final String SDK_VERSION_SHORT			= "3.5";

	/**
	 * Every base URL ends with "?" so the generators can append "partnerid=..." directly; the
	 * directclient bases take install, source, login, active and alive requests, the debug bases
	 * take the optional load and error logs.
	 */
	private static final String URL_PRODUCT 				= "https://tracking.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_TEST 					= "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_PRODUCT 			= "https://tracking.example/TrackClickInstall/log_direct_debug.php?";
	private static final String URL_DEBUG_TEST 				= "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
	
	
	private static final String URL_SEA 					= "https://trackingsea.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_SEA 				= "https://trackingsea.example/TrackClickInstall/log_direct_debug.php?";
	
	private static final String URL_INDIA 					= "https://trackingin.example/TrackClickInstall/log_directclient.php?";
	private static final String URL_DEBUG_INDIA 			= "https://trackingin.example/TrackClickInstall/log_direct_debug.php?";
	
	/**
	 * Written as the Type field of the source JSON by installSourceFB and installSource
	 * respectively.
	 */
	public static final String SOURCE_FACEBOOK 				= "FB";
	public static final String SOURCE_GOOGLE 				= "GG";

	private static final String FILTER_REPLACE 				= "";
	/**
	 * Fragments that filterString removes from JSON and log values, in raw form (CR, LF, pipe) and
	 * in percent-encoded form.
	 */
	private static final String[] FILTER_STRING 			= new String[] { "\r", "\n", "|", "%5Cr", "%5Cn", "%7C" };

	//loader cua sdk
	public static final String LOG_LOAD_START				= "LOAD_START";
	/**
	 * Action types for the debug log requests; each is sent as actiontype and signed by
	 * initSignatureLog, and since onResponseService matches none of them their replies are only
	 * logged.
	 */
	public static final String LOG_LOAD_SUCCESS				= "LOAD_SUCCESS";
	public static final String LOG_JS_ERROR					= "JS_ERROR";
	public static final String LOG_IMAGE_LOADFAIL			= "IMAGE_LOADFAIL";
	public static final String LOG_LOGIN_FAIL				= "LOGIN_FAIL";
	public static final String LOG_UPDATE_ERROR				= "UPDATE_ERROR";


	/**
	 * Sent as actiontype and also passed as the task's second argument so onResponseService can
	 * tell which request a reply belongs to; only INSTALL, LOGIN and SOURCE replies change state.
	 */
	private static final String ACTION_INSTALL 				= "INSTALL";
	private static final String ACTION_SOURCE 				= "SOURCE";
	private static final String ACTION_LOGIN 				= "LOGIN";
	private static final String ACTION_ACTIVE_APP 			= "ACTIVE";
	private static final String ACTION_ALIVE 				= "ALIVE";

	private static final String APP_OS 						= "Android";

	/**
	 * Holds the encoded source JSON from the moment it is sent until the server confirms it, so
	 * loadCache can resend it on a later start.
	 */
	private static final String KEY_SOURCE 					= "gsn_tracker_source_download";

	/**
	 * Set to true once a source is confirmed; while it is true sendLogSource sends nothing.
	 */
	private static final String KEY_SOURCE_LOG 				= "gsn_tracker_source_send_log";

	/**
	 * Absent means first open, because checkFirstOpenApp reads it with a default of true;
	 * firstOpenSuccess stores false after a confirmed install.
	 */
	private static final String KEY_FIRST_OPEN 				= "gsn_tracker_first_time_open";
	/**
	 * Milliseconds; the short value is the default alive interval set in clear.
	 */
	private static final int TIME_REPEAT_LOG_ALIVE_SHORT 	= 30 * 1000;
	private static final int TIME_REPEAT_LOG_ALIVE_LONG 	= 120 * 1000;
	
	/**
	 * Codes accepted by changeLocalURL; LOCAL_TEST is the only one that turns test mode on.
	 */
	public static final int LOCAL_TEST						= 0;
	public static final int LOCAL_VIETNAM					= 1;
	public static final int LOCAL_SEA						= 2;
	public static final int LOCAL_INDIA						= 3;

	/**
	 * Single shared instance, replaced on each initTracker call and null before the first one.
	 */
	private static GSNTracker _inst;

	protected Activity _activity;
	protected Context _context;

	/**
	 * Current test mode; clearCache only acts while it is true.
	 */
	protected boolean _testSDK;
	protected boolean isEnableLog;
	protected boolean _isEnableAliveLog;
	/**
	 * Guards the alive loop so repeated login replies start at most one Handler chain.
	 */
	protected boolean _isStartAliveLog;
	/**
	 * True when loadCache found a pending source, which makes sendTracking send it again.
	 */
	protected boolean _isCacheSource;

	/**
	 * Delay in milliseconds between alive pings, read again at each reschedule so a new value
	 * applies from the next ping.
	 */
	protected int _timeAliveInterval;

	/**
	 * Created on the UI thread inside onResponseService, so the alive runnable also runs there.
	 */
	protected Handler _handlerAlive;
	protected Runnable _runnableAlive;

	/**
	 * Base URLs for tracking and debug requests, always switched together by setTestSDK and
	 * changeLocalURL.
	 */
	protected String urlRequest;
	protected String urlLog;
	protected String partnerId;
	protected String appName;
	protected String appOS;
	protected String appVersion;
	protected String uniqueId;
	protected String zName;
	protected String zId;
	/**
	 * Overwritten by every URL builder and log sender just before signing; the signature is
	 * computed from these values, so they must be set before initSignature or initSignatureLog
	 * runs.
	 */
	protected String actionTime;
	protected String actionType;
	protected String deviceInfo;
	protected String sourceInfo;
	protected String accountInfo;
	/**
	 * Hex MD5 left by the latest initSignature, initSignatureLog or generateAliveURL call and
	 * copied into the sig parameter.
	 */
	protected String signature;
	/**
	 * Stays empty until the background advertising-ID lookup started by initApp finishes, so
	 * requests sent before then carry an empty value.
	 */
	protected String AAIDorIDFV;
	
	protected String networkOperator;
	protected String networkName;
	protected String osVersion;
	protected String deviceModel;
	protected String packageName;
	

	/**
	 * Told about each non-empty source passed to install, installSource or installSourceFB.
	 */
	private IGSNListener listener;
	
	
	/**
	 * Starts from the defaults in clear; device fields stay empty until initApp runs.
	 */
	public GSNTracker()
	{
		clear();
	}

	/**
	 * init trong onCreate() cua activity dau tien
	 * @param activity
	 */
	public static void initTracker(Activity activity)
	{
		// Order matters: initApp sets _activity, which loadCache needs for SharedPreferences; if
		// initApp throws, loadCache is skipped and the exception is only logged.
		try
		{
			Log.i(SDK_VERSION, "SDK Version " + SDK_VERSION_SHORT);
			_inst = new GSNTracker();
			_inst.initApp(activity);
			_inst.loadCache();
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "initTracker error " + e.getMessage());
		}
	}
	/**
	 * bat - tat test mode
	 * @default la false
	 * @param isTestMode
	 */
	public static void setTestSDK(boolean isTestMode)
	{
		try
		{
			// Chooses only between the test and the main production pair, so a regional URL set by
			// changeLocalURL is replaced.
			_inst._testSDK = isTestMode;
			_inst.urlRequest = _inst._testSDK ? URL_TEST : URL_PRODUCT;
			_inst.urlLog = _inst._testSDK ? URL_DEBUG_TEST : URL_DEBUG_PRODUCT;
			Log.i(SDK_VERSION, "setTestSDK " + _inst.urlRequest);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setTestSDK Error");
		}
	}
	
	public static void changeLocalURL(int localCode)
	{
		try
		{
			// Any code other than LOCAL_TEST turns test mode off; an unknown code such as 7 leaves
			// both URLs as they were.
			_inst._testSDK = localCode == LOCAL_TEST;
			switch (localCode)
			{
				case LOCAL_TEST:
					_inst.urlRequest = URL_TEST;
					_inst.urlLog = URL_DEBUG_TEST;
				break;
				case LOCAL_VIETNAM:
					_inst.urlRequest = URL_PRODUCT;
					_inst.urlLog = URL_DEBUG_PRODUCT;
				break;
				case LOCAL_SEA:
					_inst.urlRequest = URL_SEA;
					_inst.urlLog = URL_DEBUG_SEA;
				break;
				case LOCAL_INDIA:
					_inst.urlRequest = URL_INDIA;
					_inst.urlLog = URL_DEBUG_INDIA;
				break;
			}
			Log.i(SDK_VERSION, "changeLocalURL " + localCode + " -> " + _inst.urlRequest);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "changeLocalURL Error");
		}
	}
	/**
	 * Chinh khoang thoi gian log keep alive (ms)
	 * Default: 30 giay
	 * @param time
	 */
	public static void setTimeAliveInterval(int time)
	{
		try
		{
			// No range check is made; the value is used as milliseconds by the alive loop.
			_inst._timeAliveInterval = time;
			Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setTimeAliveInterval Error");
		}
	}
	/**
	 * Them cac log loadstart, loadsuccess, jserror, imageloadfail, updateerror, loginfail
	 * @param isEnable
	 */
	public static void setEnableLog(boolean isEnable)
	{
		try
		{
			// Gates every load and error log sender as well as sendLogDebug itself.
			_inst.isEnableLog = isEnable;
			Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setEnableLog Error");
		}
	}

	/**
	 * Cap nhat listener source game cho ben game
	 * @source Cung cap ham onInstallReferrer
	 */
	public static void setListener(IGSNListener _listener)
	{
		try
		{
			_inst.listener = _listener;
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setListener Error");
		}
	}

	public static void setPartnerID(String partnerID)
	{
		try
		{
			// Used by every later request and signature except installGame, which takes its own
			// partner id.
			_inst.partnerId = partnerID;
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setPartnerId Error");
		}
	}

	/**
	 * Set ten va phien ban cua ung dung
	 */
	public static void setAppInfo(String name, String version)
	{
		try
		{
			_inst.appName = name;
			_inst.appVersion = version;
			// appOS is only filled here, so requests sent before setAppInfo or activeGame carry an
			// empty appOS.
			_inst.appOS = APP_OS;
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setAppInfo Error");
		}
	}

	public static void setEnableAlive(boolean isEnable)
	{
		try
		{
			// Disabling only skips the network call; an alive loop already running keeps
			// rescheduling itself.
			_inst._isEnableAliveLog = isEnable;
			Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setEnableAlive Error");
		}
	}

	public static void setAAID(String aaid)
	{
		try
		{
			// Null becomes empty so URL building never appends the text "null".
			_inst.AAIDorIDFV = aaid == null?"": aaid;
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "setAAID Error");
		}
	}
	/**
	 * Clear cache install source + first open (chi trong test mode)
	 */
	public static void clearCache()
	{
		// Acts only in test mode and has no try, so initTracker must have run; removing
		// KEY_FIRST_OPEN makes the next sendTracking send an install again.
		if (!_inst._testSDK) return;
		SharedPreferences prefs = _inst._activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(KEY_SOURCE);
		editor.remove(KEY_FIRST_OPEN);
		editor.remove(KEY_SOURCE_LOG);
		editor.commit();
	}
	
	/**
	 * gui log install + active kiem tra neu first open thi gui install hoac active
	 */
	public static void sendTracking()
	{
		try
		{
			// On first open an install is sent, otherwise an active log; a source left unconfirmed
			// by an earlier run is then sent again from the cached sourceInfo.
			_inst.sendLogOpenApp();
			if(_inst._isCacheSource)
				_inst.sendLogSource();
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
		}
	}

	/**
	 * Gui log login, khi server tra ve thi start log alive
	 * @param zingId
	 * @param accType
	 * @param openAcc
	 * @param zingName ten zing name cua nguoi choi
	 */
	public static void login(String zingId, String accType, String openAcc, String zingName)
	{
		try
		{
			// Nulls become empty strings first, since URLEncoder.encode and escapeJson would throw
			// on null.
			zingId = zingId==null?"":zingId;
			accType = accType==null?"":accType;
			openAcc = openAcc==null?"":openAcc;
			zingName = zingName==null?"":zingName;
			// zName and zId are kept for the alive URL, zName URL-encoded and zId as given.
			_inst.zName = URLEncoder.encode(zingName, "utf-8");
			_inst.zId = zingId;

			String json = "";
			json += "{";
			// Values are escaped for JSON, then filterString strips CR, LF and pipes, then the
			// whole object is URL-encoded; for zingId a"1 the field reads "AccountID":"a\"1".
			json += "\"AccountID\":\"" + escapeJson(zingId) + "\",";
			json += "\"AccountType\":\"" + escapeJson(accType) + "\",";
			json += "\"OpenAccount\":\"" + escapeJson(openAcc) + "\",";
			json += "\"ZingName\":\"" + escapeJson(zingName) + "\"";
			json += "}";

			json = filterString(json);
			try
			{
				_inst.accountInfo = URLEncoder.encode(json, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				_inst.accountInfo = "";
			}

			// Sent on every call with no check for an earlier login; the reply starts the alive
			// loop.
			_inst.sendLogLogin();
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
		}
	}
	/**
	 * Install game, khuyen khich truyen vao 1 install source
	 * @param source
	 */
	public static void install(String source)
	{
		try
		{
			// Null or empty sources are dropped before the listener is told.
			if (source == null || source.equals(""))
				return;
			// The listener is told even when a source was already confirmed and sendLogSource will
			// send nothing.
			_inst.callListener(source);
			String json = "";
			json += "{";
			// Unlike installSource and installSourceFB this JSON has no Type field.
			json += "\"Source\":\"" + escapeJson(source) + "\"";
			json += "}";
			
			json = filterString(json);
			try
			{
				_inst.sourceInfo = URLEncoder.encode(json, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				_inst.sourceInfo = "";
			}
			// sourceInfo was just overwritten, so a cached source not yet confirmed is replaced by
			// this one.
			_inst.sendLogSource();
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}
	
	public static void installSource(String source)
	{
		try
		{
			if (source == null || source.equals(""))
				return;
			_inst.callListener(source);
			String json = "";
			json += "{";
			// Same flow as install but tagged with SOURCE_GOOGLE.
			json += "\"Type\":\"" + SOURCE_GOOGLE + "\",";
			json += "\"Source\":\"" + escapeJson(source) + "\"";
			json += "}";

			json = filterString(json);
			try
			{
				_inst.sourceInfo = URLEncoder.encode(json, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				_inst.sourceInfo = "";
			}
			
			_inst.sendLogSource();
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}
	
	/**
	 * Gui install source voi type FB
	 * @param source
	 */
	public static void installSourceFB(String source)
	{
		try
		{
			if (source == null || source.equals(""))
				return;
			_inst.callListener(source);
			String json = "";
			json += "{";
			// Same flow as installSource but tagged with SOURCE_FACEBOOK.
			json += "\"Type\":\"" + SOURCE_FACEBOOK + "\",";
			json += "\"Source\":\"" + escapeJson(source) + "\"";
			json += "}";
			
			json = filterString(json);
			try
			{
				_inst.sourceInfo = URLEncoder.encode(json, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				_inst.sourceInfo = "";
			}
			_inst.sendLogSource();
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
		}
	}

	/**
	 * Khuyen khich goi khi load bai
	 * @param appName
	 * @param version
	 */
	public static void activeGame(String appName, String version)
	{
		// No try here, so calling before initTracker throws; the active log goes out on every
		// call, whereas sendTracking sends install on first open.
		GSNTracker.setAppInfo(appName, version);
		_inst.sendLogActiveApp();
	}
	
	/**
	 * Gui log install voi partnerID va app rieng
	 * @param partnerID : partner game
	 * @param appName: app code
	 * @param version: 
	 */
	public static void installGame(String partnerID, String appName, String version)
	{
		// Sends an install for another partner and app without checking the first-open flag; its
		// reply is routed as INSTALL, so a Result of 1 also clears that flag.
		_inst.sendLogInstallGame(partnerID,appName, version);
	}
	
	/**
	 * Log tai file
	 */
	public static void logLoadStart()
	{
		try
		{
			// Does nothing unless setEnableLog(true) was called.
			_inst.sendLoadStart();
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "logLoadStartError");
		}
	}
	/**
	 * Log load bai thanh cong
	 * @param isSkipUpdate: neu click dong update skip = true
	 */
	public static void logLoadSuccess(boolean isSkipUpdate)
	{
		try
		{
			_inst.sendLoadSuccess(isSkipUpdate);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	/**
	 * Log loi khi update
	 * @param message noi dung message loi
	 */
	public static void logUpdateError(String message)
	{
		try
		{
			_inst.sendUpdateError(message);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	/**
	 * Log js error
	 * @param fileName
	 * @param lineNo
	 * @param message
	 * @param versionCode
	 */
	public static void logJSError(String fileName, String lineNo, String message, String versionCode)
	{
		try
		{
			_inst.sendLogJSError(fileName, lineNo, message, versionCode);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}
	/**
	 * Log load file fail
	 * @param message
	 */
	public static void logImageLoadFail(String message)
	{
		try
		{
			_inst.sendLogImageLoadFail(message);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	/**
	 * Log login fail
	 * @param loginType
	 * @param errorType
	 * @param accountInfo
	 * @param errorMessage
	 */
	public static void logLoginFail(String loginType, String errorType, String accountInfo, String errorMessage)
	{
		try
		{
			_inst.sendLogLoginFail(loginType, errorType, accountInfo, errorMessage);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "logLoadSuccessError");
		}
	}

	protected void clear()
	{
		// Alive logging starts enabled and debug logging disabled; URLs default to the production
		// pair.
		_activity = null;
		_context = null;

		_testSDK = false;
		isEnableLog = false;
		_isEnableAliveLog = true;
		_isStartAliveLog = false;

		urlRequest = URL_PRODUCT;
		urlLog = URL_DEBUG_PRODUCT;
		
		partnerId = DEFAULT_PARTNER;
		appName = "";
		appOS = "";
		appVersion = "";
		uniqueId = "";
		zName = "";
		zId = "";
		actionTime = "";
		actionType = "";
		deviceInfo = "";
		sourceInfo = "";
		accountInfo = "";
		signature = "";
		
		_timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
	}

	protected void loadCache()
	{
		// getPreferences keys the file by the activity's class, so every read and write of these
		// keys goes through the activity given to initTracker.
		SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
		// A stored source means an earlier send was never confirmed by the server.
		_isCacheSource = prefs.contains(KEY_SOURCE);
		if (_isCacheSource)
			sourceInfo = prefs.getString(KEY_SOURCE, "");
	}

	protected void initApp(Activity activity)
	{
		// Fallback text sent when the matching lookup throws.
		String id = "uniqueId_error";
		String deviceName = "model_error";
		String ipAddress = "ip_error";

		_activity = activity;
		_context = activity.getApplicationContext();
		// Starts the advertising-ID lookup in the background; the rest of this method runs without
		// waiting for it.
		getAAID();


		// device id
		try
		{
			// ANDROID_ID becomes uniqueId and the DeviceID field; it is part of every signature
			// except the alive one.
			id = android.provider.Settings.Secure.getString(_context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			// error
		}

		// check model device
		try
		{
			deviceName = android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;
		}
		catch (Exception e)
		{
			// error
		}

		// check network
		try
		{
			WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// formatIpAddress turns the packed int Wi-Fi address into dotted IPv4 text; a failure
			// keeps ip_error.
			ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());
		}
		catch (Exception e)
		{
			Log.e("GSNTracker", "Network Error " + e.getMessage());
		}

		// os version
		String version = android.os.Build.VERSION.RELEASE;
		
		// No try around the telephony calls, so a failure here ends initApp and, through
		// initTracker's catch, skips loadCache.
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getNetworkOperator();
		String networkName = tm.getNetworkOperatorName();

		// tao json + ma hoa url
		String json = "";
		json += "{";
		// Values go in without escapeJson; the object is filtered and URL-encoded below.
		json += "\"IP\":\"" + ipAddress + "\",";
		json += "\"DeviceModel\":\"" + deviceName + "\",";
		json += "\"DeviceID\":\"" + id + "\",";
		json += "\"MAC\":\"" + "" + "\",";
		json += "\"OSVersion\":\"" + version + "\"";
		json += "}";
		
		
		
		//set gia tri
		this.networkOperator = networkOperator;
		try
		{
			// The operator name is URL-encoded for direct use in query strings, while
			// networkOperator is sent as read.
			this.networkName = URLEncoder.encode(networkName, "utf-8");
		}
		catch (Exception e)
		{
			this.networkName = "";
		}
		
		// Stored already filtered and URL-encoded for the debug log URLs.
		osVersion = formatString(version);
		deviceModel = formatString(deviceName);
		
		json = filterString(json);
		try
		{
			deviceInfo = URLEncoder.encode(json, "utf-8");
		}
		catch (Exception e)
		{
			deviceInfo = "";
		}
		uniqueId = id;
		packageName = _context.getPackageName();
	}

	/**
	 * MD5 over partnerId, appName, uniqueId, the last six characters of actionTime and actionType,
	 * stored as 32 lowercase hex digits; for actionTime 9876543210123 the time part is 210123.
	 * actionTime and actionType must be set first.
	 */
	protected void initSignature()
	{
		// md5 signature
		String signBuilder = partnerId + appName + uniqueId;
		String timestr;
		// Times of six characters or fewer are used whole.
		if (actionTime.length() > 6) timestr = actionTime.substring(actionTime.length() - 6, actionTime.length());
		else timestr = actionTime;
		signBuilder += timestr;
		signBuilder += actionType;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signBuilder.getBytes("utf-8"));
			byte[] digest = md.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte md5 : digest)
			{
				// Masking with 0xFF turns the signed byte into 0..255 and the loop pads to two
				// digits: byte -15 gives f1, byte 5 gives 05.
				String tmp = Integer.toHexString(0xFF & md5);
				while (tmp.length() < 2)
					tmp = "0" + tmp;
				hexString.append(tmp);
			}
			signature = hexString.toString();
		}
		catch (Exception e)
		{
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}
	//partner id truyen vao
	protected String generateSignature(String partnerId, String appName)
	{
		// md5 signature
		String result = "";
		// Same recipe as initSignature but with the given partner and app, returned instead of
		// stored so the shared signature field is left alone.
		String signBuilder = partnerId + appName + uniqueId;
		String timestr;
		if (actionTime.length() > 6) timestr = actionTime.substring(actionTime.length() - 6, actionTime.length());
		else timestr = actionTime;
		signBuilder += timestr;
		signBuilder += actionType;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signBuilder.getBytes("utf-8"));
			byte[] digest = md.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte md5 : digest)
			{
				String tmp = Integer.toHexString(0xFF & md5);
				while (tmp.length() < 2)
					tmp = "0" + tmp;
				hexString.append(tmp);
			}
			result = hexString.toString();
		}
		catch (Exception e)
		{
			result = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
		return result;
	}
	
	/**
	 * Same recipe as initSignature without partnerId, used for the debug log requests.
	 */
	protected void initSignatureLog()
	{
		// md5 signature
		String signBuilder = appName + uniqueId;
		String timestr;
		if (actionTime.length() > 6) timestr = actionTime.substring(actionTime.length() - 6, actionTime.length());
		else timestr = actionTime;
		signBuilder += timestr;
		signBuilder += actionType;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signBuilder.getBytes("utf-8"));
			byte[] digest = md.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte md5 : digest)
			{
				String tmp = Integer.toHexString(0xFF & md5);
				while (tmp.length() < 2)
					tmp = "0" + tmp;
				hexString.append(tmp);
			}
			signature = hexString.toString();
		}
		catch (Exception e)
		{
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}
	}

	/**
	 * Called from the three install paths before the source is sent.
	 */
	protected void callListener(String source)
	{
		if (listener != null)
			listener.onInstallReferrer(source);
	}

	/**
	 * Chooses install or active from the persisted first-open flag.
	 */
	protected void sendLogOpenApp()
	{
		if (checkFirstOpenApp())
		{
			sendLogInstall();
		}
		else
		{
			sendLogActiveApp();
		}
	}

	protected void sendLogInstall()
	{
		try
		{
			// Checks the flag again so a direct call also sends only on first open; once the
			// server confirms, later starts send active instead.
			if (checkFirstOpenApp())
			{
				if (_activity != null)
				{
					// The URL is built inside the runnable, so actionTime and the signature
					// reflect when the UI thread runs it; the task is created and executed on the
					// UI thread, as AsyncTask requires.
					_activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								TrackerServices task = new TrackerServices();
								task.execute(generateInstallURL(), ACTION_INSTALL);
							}
							catch (Exception e)
							{
								Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}
	protected void sendLogSource()
	{
		try
		{
			// Once confirmed, no source is sent again until clearCache runs in test mode.
			if(checkSourceLogged()) return;

			// Saved before sending so an unconfirmed source survives a restart and is resent
			// through loadCache and sendTracking; removeSource clears it on success.
			saveSource();
			if (_activity != null)
			{
				_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							TrackerServices task = new TrackerServices();
							task.execute(generateSourceURL(), ACTION_SOURCE);
						}
						catch (Exception e)
						{
							Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
		}
	}
	protected void sendLogLogin()
	{
		try
		{
			// Every sender posts to the UI thread through _activity; with none set nothing is
			// sent.
			if (_activity != null)
			{
				_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							TrackerServices task = new TrackerServices();
							task.execute(generateLoginURL(), ACTION_LOGIN);
						}
						catch (Exception e)
						{
							Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
		}
	}

	protected void sendLogActiveApp()
	{
		try
		{
			if (_activity != null)
			{
				_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							TrackerServices task = new TrackerServices();
							task.execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
						}
						catch (Exception e)
						{
							Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
		}
	}

	protected void sendLogAlive()
	{
		// Checked at each tick, so setEnableAlive(false) pauses pings without stopping the loop.
		if (!_isEnableAliveLog)
			return;
		
		try
		{
			if (_activity != null)
			{
				_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							TrackerServices task = new TrackerServices();
							task.execute(generateAliveURL(), ACTION_ALIVE);
						}
						catch (Exception e)
						{
							Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + e.getMessage());
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
		}
	}

	protected void sendLogInstallGame(final String partnerID, final String appName, final String version)
	{
		try
		{
			if (_activity != null)
			{
				_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							TrackerServices task = new TrackerServices();
							// The reply is routed as INSTALL.
							task.execute(generateInstallGameURL(partnerID, appName, version), ACTION_INSTALL);
						}
						catch (Exception e)
						{
							Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
		}
	}

	protected void sendLoadStart()
	{
		if (!isEnableLog)
			return;

		try
		{
			// send log
			actionTime = String.valueOf(System.currentTimeMillis());
			// actionType must be set before initSignatureLog, since the signature reads it.
			actionType = LOG_LOAD_START;
			initSignatureLog();

			// Debug URLs start from urlLog and carry osVersion and deviceModel as separate
			// parameters; the URL is built on the caller's thread and only the request moves to
			// the UI thread.
			String url = urlLog;
			url += "partnerid=" + partnerId;
			url += "&appname=" + appName;
			url += "&appOS=" + appOS;
			url += "&appVersion=" + appVersion;
			url += "&uniqueid=" + uniqueId;
			url += "&actiontype=" + actionType;
			url += "&actiontime=" + actionTime;

			url += "&OSVersion=" + osVersion;
			url += "&DeviceModel=" + deviceModel;

			url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
			url += "&NetworkName=" + networkName;

			url += "&AAIDorIDFV=" + AAIDorIDFV;
			url += "&PackageName=" + packageName;

			url += "&sig=" + signature;

			sendLogDebug(actionType, url);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLoadStart Exception " + e.getMessage());
		}
	}
	protected void sendLoadSuccess(boolean isSkipUpdate)
	{
		if (!isEnableLog)
			return;

		try
		{


			// send log
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_LOAD_SUCCESS;
			initSignatureLog();

			String url = urlLog;
			url += "partnerid=" + partnerId;
			url += "&appname=" + appName;
			url += "&appOS=" + appOS;
			url += "&appVersion=" + appVersion;
			url += "&uniqueid=" + uniqueId;
			url += "&actiontype=" + actionType;
			url += "&actiontime=" + actionTime;

			url += "&OSVersion=" + osVersion;
			url += "&DeviceModel=" + deviceModel;

			url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
			url += "&NetworkName=" + networkName;

			url += "&AAIDorIDFV=" + AAIDorIDFV;
			url += "&PackageName=" + packageName;

			// Message is SKIP_UPDATE when the caller passes true, empty otherwise.
			url += "&Message=" + formatString(isSkipUpdate ? "SKIP_UPDATE" : "");
			url += "&sig=" + signature;

			sendLogDebug(actionType, url);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLoadSuccess Exception " + e.getMessage());
		}
	}

	protected void sendUpdateError(String message)
	{
		if (!isEnableLog)
			return;

		try
		{
			// send log
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_UPDATE_ERROR;
			initSignatureLog();

			String url = urlLog;
			url += "partnerid=" + partnerId;
			url += "&appname=" + appName;
			url += "&appOS=" + appOS;
			url += "&appVersion=" + appVersion;
			url += "&uniqueid=" + uniqueId;
			url += "&actiontype=" + actionType;
			url += "&actiontime=" + actionTime;

			url += "&OSVersion=" + osVersion;
			url += "&DeviceModel=" + deviceModel;

			url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
			url += "&NetworkName=" + networkName;

			url += "&AAIDorIDFV=" + AAIDorIDFV;
			url += "&PackageName=" + packageName;

			// Free text passes formatString, which maps null to empty, strips CR, LF and pipes,
			// and URL-encodes.
			url += "&ErrorMessage=" + formatString(message);
			url += "&sig=" + signature;

			sendLogDebug(actionType, url);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendUpdateError Exception " + e.getMessage());
		}
	}

	protected void sendLogJSError(String fileName, String lineNo, String message, String versionCode)
	{
		if (!isEnableLog)
			return;

		try
		{
			// send log
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_JS_ERROR;
			initSignatureLog();

			String url = urlLog;
			url += "partnerid=" + partnerId;
			url += "&appname=" + appName;
			url += "&appOS=" + appOS;
			url += "&appVersion=" + appVersion;
			url += "&uniqueid=" + uniqueId;
			url += "&actiontype=" + actionType;
			url += "&actiontime=" + actionTime;

			url += "&OSVersion=" + osVersion;
			url += "&DeviceModel=" + deviceModel;

			url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
			url += "&NetworkName=" + networkName;

			url += "&AAIDorIDFV=" + AAIDorIDFV;
			url += "&PackageName=" + packageName;

			url += "&FileName=" + formatString(fileName);
			url += "&LineNo=" + formatString(lineNo);
			url += "&versionCode=" + formatString(versionCode);

			url += "&ErrorMessage=" + formatString(message);
			url += "&sig=" + signature;

			sendLogDebug(actionType, url);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLogJSError Exception " + e.getMessage());
		}
	}
	protected void sendLogImageLoadFail(String message)
	{
		if (!isEnableLog)
			return;

		try
		{
			// send log
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_IMAGE_LOADFAIL;
			initSignatureLog();

			String url = urlLog;
			url += "partnerid=" + partnerId;
			url += "&appname=" + appName;
			url += "&appOS=" + appOS;
			url += "&appVersion=" + appVersion;
			url += "&uniqueid=" + uniqueId;
			url += "&actiontype=" + actionType;
			url += "&actiontime=" + actionTime;

			url += "&OSVersion=" + osVersion;
			url += "&DeviceModel=" + deviceModel;

			url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
			url += "&NetworkName=" + networkName;

			url += "&AAIDorIDFV=" + AAIDorIDFV;
			url += "&PackageName=" + packageName;

			url += "&ErrorMessage=" + formatString(message);
			url += "&sig=" + signature;

			sendLogDebug(actionType, url);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLogLoadFail Exception " + e.getMessage());
		}
	}

	protected void sendLogLoginFail(String loginType, String errorType, String accountInfo, String errorMessage)
	{
		if (!isEnableLog)
			return;

		try
		{
			// send log
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = LOG_LOGIN_FAIL;
			initSignatureLog();

			String url = urlLog;
			url += "partnerid=" + partnerId;
			url += "&appname=" + appName;
			url += "&appOS=" + appOS;
			url += "&appVersion=" + appVersion;
			url += "&uniqueid=" + uniqueId;
			url += "&actiontype=" + actionType;
			url += "&actiontime=" + actionTime;

			url += "&OSVersion=" + osVersion;
			url += "&DeviceModel=" + deviceModel;

			url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
			url += "&NetworkName=" + networkName;

			url += "&AAIDorIDFV=" + AAIDorIDFV;
			url += "&PackageName=" + packageName;

			url += "&LoginType=" + formatString(loginType);
			url += "&ErrorType=" +formatString(errorType);
			// AccountName carries the accountInfo parameter, not the login JSON held in the field
			// of the same name.
			url += "&AccountName=" + formatString(accountInfo);

			url += "&ErrorMessage=" + formatString(errorMessage);
			url += "&sig=" + signature;

			sendLogDebug(actionType, url);
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLogLoginFail Exception " + e.getMessage());
		}
	}

	protected void sendLogDebug(final String actionType, final String url)
	{
		// Checked again so callers that skip their own check still respect setEnableLog.
		if (!isEnableLog)
			return;
		
		try
		{
			if (_activity != null)
			{
				_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						try
						{
							TrackerServices task = new TrackerServices();
							task.execute(url, actionType);
						}
						catch (Exception e)
						{
							Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
		}
	}

	protected String generateSourceURL()
	{
		// initSignature runs only after actionTime and actionType are set here.
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_SOURCE;
		initSignature();

		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + appName;
		url += "&appOS=" + appOS;
		url += "&appVersion=" + appVersion;
		url += "&uniqueid=" + uniqueId;

		url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
		url += "&NetworkName=" + networkName;

		url += "&AAIDorIDFV=" + AAIDorIDFV;
		url += "&PackageName=" + packageName;

		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;

		// sourceInfo is already URL-encoded JSON, from an install path or from the cache.
		url += "&sourceinfo=" + sourceInfo;
		url += "&sig=" + signature;
		return urlRequest + url;
	}

	protected String generateInstallURL()
	{
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_INSTALL;
		initSignature();

		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + appName;
		url += "&appOS=" + appOS;
		url += "&appVersion=" + appVersion;
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		// deviceInfo is the encoded JSON built once in initApp.
		url += "&deviceinfo=" + deviceInfo;//thong tin thiet bi

		url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
		url += "&NetworkName=" + networkName;

		url += "&AAIDorIDFV=" + AAIDorIDFV;
		url += "&PackageName=" + packageName;

		url += "&sig=" + signature;

		return urlRequest + url;
	}

	/**
	 * Uses the given partner, app and version instead of the configured ones; the signature comes
	 * from generateSignature, so the shared signature field keeps its last value.
	 */
	protected String generateInstallGameURL(String partnerID, String appName, String version)
	{
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_INSTALL;

		String url = "";
		url += "partnerid=" + partnerID;
		url += "&appname=" + appName;
		url += "&appOS=" + appOS;
		url += "&appVersion=" + version;
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		url += "&deviceinfo=" + deviceInfo;//thong tin thiet bi
		url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
		url += "&NetworkName=" + networkName;
		url += "&AAIDorIDFV=" + AAIDorIDFV;
		url += "&PackageName=" + packageName;
		url += "&sig=" + generateSignature(partnerID, appName);

		return urlRequest + url;
	}

	protected String generateActiveAppURL()
	{
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_ACTIVE_APP;
		initSignature();

		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + appName;
		url += "&appOS=" + appOS;
		url += "&appVersion=" + appVersion;
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		url += "&deviceinfo=" + deviceInfo;//thong tin thiet bi
		url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
		url += "&NetworkName=" + networkName;
		url += "&AAIDorIDFV=" + AAIDorIDFV;
		url += "&PackageName=" + packageName;
		url += "&sig=" + signature;

		return urlRequest + url;
	}

	protected String generateAliveURL()
	{
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_ALIVE;

		String timestr;
		if (actionTime.length() > 6)
			timestr = actionTime.substring(actionTime.length() - 6, actionTime.length());
		else
			timestr = actionTime;

		// The alive signature leaves out uniqueId: partnerId, appName, the last six characters of
		// actionTime and ALIVE.
		String signBuilder = partnerId + appName + timestr + actionType;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(signBuilder.getBytes("utf-8"));
			byte[] digest = md.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte md5 : digest)
			{
				String tmp = Integer.toHexString(0xFF & md5);
				while (tmp.length() < 2)
					tmp = "0" + tmp;
				hexString.append(tmp);
			}
			signature = hexString.toString();
		}
		catch (Exception e)
		{
			signature = "md5_error_encrypt";
			Log.i(SDK_VERSION, "String-MD5 encrypt error");
		}

		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + appName;
		url += "&appOS=" + appOS;
		url += "&appVersion=" + appVersion;
		url += "&uniqueid=" + uniqueId;
		
		
		url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
		url += "&NetworkName=" + networkName;

		url += "&AAIDorIDFV=" + AAIDorIDFV;
		url += "&PackageName=" + packageName;

		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;
		// zName and zId stay empty until login sets them.
		url += "&ZingName=" + zName;
		url += "&ZingID=" + zId;
		url += "&SDKVersion=" + SDK_VERSION_SHORT;
		url += "&fps=60";
		url += "&sig=" + signature;

		return urlRequest + url;
	}

	protected String generateLoginURL()
	{
		actionTime = String.valueOf(System.currentTimeMillis());
		actionType = ACTION_LOGIN;
		initSignature();

		String url = "";
		url += "partnerid=" + partnerId;
		url += "&appname=" + appName;
		url += "&appOS=" + appOS;
		url += "&appVersion=" + appVersion;
		url += "&uniqueid=" + uniqueId;
		url += "&actiontype=" + actionType;
		url += "&actiontime=" + actionTime;

		url += "&deviceinfo=" + deviceInfo;//thong tin thiet bi
		// accountinfo is the encoded JSON built by login.
		url += "&accountinfo=" + accountInfo;//thong tin nguoi dung

		url += "&NetworkOperator=" + networkOperator;//dien thoai dang dung mang gi
		url += "&NetworkName=" + networkName;

		url += "&AAIDorIDFV=" + AAIDorIDFV;
		url += "&PackageName=" + packageName;
		
		url += "&sig=" + signature;
		
		return urlRequest + url;
	}

	/**
	 * Removes every FILTER_STRING fragment in array order; null is returned unchanged.
	 */
	protected static String filterString(String text)
	{
		if(text == null) return text;
		try
		{
			String result = text;
			for (int i = 0; i < FILTER_STRING.length; i++)
			{
				String symbol = FILTER_STRING[i];
				int check = result.indexOf(symbol);
				// Loops until the fragment is gone because a removal can form a new match: %7%7CC
				// becomes %7C and then empty.
				while (check > -1)
				{
					result = result.replace(symbol, FILTER_REPLACE);
					check = result.indexOf(symbol);
				}
			}

			text = result;
		}
		catch (Exception e)
		{
			Log.i(SDK_VERSION, "FilterString error !");
		}
		return text;
	}

	/**
	 * Escapes backslashes and double quotes so the text can stand inside a JSON string.
	 */
	protected static String escapeJson(String text)
	{
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; a"b becomes a\"b. Null input throws.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Maps null to empty, filters, then URL-encodes; "a b|c" becomes a+bc.
	 */
	protected static String formatString(String text)
	{
		text = text==null?"":text;
		String result = "";
		try
		{
			result = filterString(text);
		}
		catch (Exception e)
		{
			// On a failure the value goes on with a prefix instead of being dropped.
			result = "filter_" + text;
		}

		try
		{
			result = URLEncoder.encode(result, "utf-8");
		}
		catch (Exception e)
		{
			result = "exception_" + result;
		}
		return result;
	}

	protected void saveSource()
	{
		SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_SOURCE, sourceInfo);
		editor.commit();
	}

	protected void removeSource()
	{
		SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(KEY_SOURCE);
		// The pending source is dropped and the logged flag set in one commit, so loadCache will
		// not resend it.
		editor.putBoolean(KEY_SOURCE_LOG, true);
		editor.commit();
	}

	protected boolean checkSourceLogged()
	{
		SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_SOURCE_LOG, false);
	}
	
	protected boolean checkFirstOpenApp()
	{
		SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
		// Default true means a fresh install reads as first open.
		return prefs.getBoolean(KEY_FIRST_OPEN, true);
	}

	protected void firstOpenSuccess()
	{
		SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_FIRST_OPEN, false);
		editor.commit();
	}

	/**
	 * Runs on the UI thread, called from TrackerServices.onPostExecute.
	 */
	protected void onResponseService(String action, String response)
	{
		Log.i(SDK_VERSION, "onResponseService with action " + action + " : " + response);
		JSONObject json = null;
		// 999 marks a reply that is not JSON or lacks Result; such replies, including the empty
		// string from a failed request, change nothing, and a server Result of 999 is treated the
		// same.
		int resultResponse = 999;
		
		try
		{
			json = new JSONObject(response);
			resultResponse = Integer.valueOf(json.getString("Result"));
		}
		catch (JSONException e)
		{
			// response khong phai json
		}
		
		if(json==null || resultResponse == 999) return;
		
		// For install and source only Result 1 counts as confirmed.
		if (action.equalsIgnoreCase(ACTION_INSTALL))
		{
			if (resultResponse == 1)
			{
				firstOpenSuccess();
			}
		}
		else if (action.equalsIgnoreCase(ACTION_LOGIN))
		{
			// Any parsed Result on a login reply starts the loop, not only 1; the guard lets it
			// start once per instance.
			_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (!_isStartAliveLog)
					{
						Log.i(SDK_VERSION, "start log alive");
						// Each run sends a ping, skipped when alive logging is disabled, then
						// reposts itself, so pings repeat every _timeAliveInterval ms, the first
						// after one full interval.
						_runnableAlive = new Runnable()
						{
							public void run()
							{
								sendLogAlive();
								_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
							}
						};
						_handlerAlive = new Handler();
						_isStartAliveLog = true;
						_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
					}
				}
			});
		}
		else if (action.equalsIgnoreCase(ACTION_SOURCE))
		{
			if (resultResponse == 1)
			{
				removeSource();
			}
		}
	}
	
	/**
	 * Returns the Result value, or 0 when the reply is not JSON or has no Result.
	 */
	protected int resultCodeResponse(String response)
	{
		JSONObject json = null;
		int result = 0;
		try
		{
			json = new JSONObject(response);
			if(json.has("Result"))
			{
				result = Integer.valueOf(json.getString("Result"));
			}
		}
		catch (JSONException e)
		{
			result = 0;
		}
		return result;
	}

	/**
	 * Takes a URL and an action type, performs a blocking GET off the main thread and hands the
	 * body to onResponseService on the main thread.
	 */
	private class TrackerServices extends AsyncTask<String, Void, String>
	{
		private String actionType = "";

		@Override
		protected String doInBackground(String... data)
		{
			String url = "";
			try
			{
				url = data[0];
			}
			catch (Exception e)
			{
				// error
			}
			try
			{
				// A missing second argument gives an empty action, which onResponseService matches
				// to nothing.
				actionType = data[1];
			}
			catch (Exception e)
			{
				actionType = "";
			}
			
			Log.i(SDK_VERSION, "TrackerService URL : " + url);
			String result = "";
			try
			{
				URL urlService = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) urlService.openConnection();
				// Ten-second connect and read timeouts; lines are joined without separators, and
				// any failure returns an empty string since result is assigned only after the full
				// read.
				urlConnection.setRequestMethod("GET");
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.connect();
				InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
				BufferedReader reader = new BufferedReader(isr);

				String nextLine;
				StringBuilder responseBuilder = new StringBuilder();
				while ((nextLine = reader.readLine()) != null)
				{
					responseBuilder.append(nextLine);
				}
				reader.close();
				isr.close();
				result = responseBuilder.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Goes through _inst rather than the enclosing instance.
			_inst.onResponseService(actionType, result);
		}

	}
	
	
	/**
	 * Fetches the advertising ID through Google Play services on a background thread, then
	 * URL-encodes it and stores it through setAAID on the main thread.
	 */
	private void getAAID()
	{
		AAIDorIDFV = "";
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params) {

				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String advertId = "";
				try {
					// When the lookup failed idInfo is still null and the NullPointerException is
					// caught, leaving an empty ID.
					advertId = idInfo.getId();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				return advertId;
			}

			@Override
			protected void onPostExecute(String id)
			{
				Log.i(SDK_VERSION, "AAID : " + id);
				String strID = "";
				try
				{
					// If encoding fails strID stays empty.
					strID = URLEncoder.encode(id, "utf-8");
				}
				catch(Exception e)
				{}
				setAAID(strID);
			}
		}.execute();
	}
}
