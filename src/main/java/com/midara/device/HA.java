/*
 * Collects device and app details and reports connectivity and screen orientation, all read
 * through the activity passed to SetActivity. fillDeviceInfo refreshes the static fields and
 * returns them as a fixed-order array of 17 strings. It can block for up to about 200 ms while a
 * worker thread fetches the advertising ID. connectionStatus and DeviceNetworkType reduce the
 * network state to small integer codes, with cellular subtypes classified by
 * DeviceClasifyGsmNetwork. getOrientation maps display rotation and screen shape to an
 * ActivityInfo orientation constant.
 */
package com.midara.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class HA
{
	private static final String TAG = "Midara Device";
	private static final boolean DEBUG = false;

	private static String appVersion    = "";
	private static String osVersion     = "";
	private static String manufacturer  = "";
	private static String model         = "";
    private static String carrier       = "";
	private static String location      = "";
	private static String language      = "";
	private static String gaid          = "";
	/**
	 * Starts as null rather than "", so the returned array holds null here if the package lookup
	 * has never succeeded. deviceType also starts null, but getDisplayMetrics always sets it
	 * before the array is built.
	 */
	private static String bundleId;
	private static String androidId     = "";
	private static String uuid          = "";
	private static String deviceType;
	private static String architecture = "";

    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Free space on the data partition in MiB, truncated to an int.
     */
    private static int freeSpace = 0;
    /**
     * Exists only while getGaid runs. The worker writes the ID into it, and getGaid reads it and
     * then sets it back to null.
     */
    private static AtomicReference<String> gaidHolder = null;

	private static Activity mActivity = null;
    private static String sdkVersion = "";

	/**
	 * Integer codes that DeviceNetworkType returns. Note that 4G is 4 and WIFI is 5, whatever the
	 * declaration order. The private fields are still readable by HA because the class is nested
	 * inside it.
	 */
	public static class DeviceNetworkTypeEnum
	{
		private static int NETWORK_TYPE_UNKOWN = 0;
		private static int NETWORK_TYPE_2G = 1;
		private static int NETWORK_TYPE_3G_SLOW = 2;
		private static int NETWORK_TYPE_3G_FAST =3;
		private static int NETWORK_TYPE_WIFI = 5;
        private static int NETWORK_TYPE_4G = 4;
		private DeviceNetworkTypeEnum() { }
	}

	private static void log(final String text)
	{
	}

	/**
	 * Call this before any other public method, since each of them dereferences mActivity.
	 */
	public static void SetActivity(Activity activity)
	{
		mActivity = activity;
	}

	public static String[] fillDeviceInfo()
	{
		String[] array;

		log("fillDeviceInfo");

		try
		{
            // A failed lookup is only logged. appVersion then keeps its previous value and
            // bundleId may stay null.
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            bundleId = packageInfo.packageName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			log("Exception: " + e.getLocalizedMessage());
		}

		osVersion     = Build.VERSION.RELEASE;
        sdkVersion    = Integer.toString(android.os.Build.VERSION.SDK_INT);
        architecture  = System.getProperty("os.arch");
		manufacturer  = Build.MANUFACTURER;
		model         = Build.MODEL;
		TelephonyManager teleManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		carrier = teleManager.getNetworkOperatorName();
		location      = "";
		language      = Locale.getDefault().getLanguage();

		// The advertising ID is fetched only when the manufacturer differs from this one value.
		// Otherwise gaid keeps its previous value, which starts as "".
		if (!"Amazon".equals(manufacturer))
		{
			gaid = getGaid();
		}

		androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When Settings.Secure gives null or empty, it falls back to Settings.System, and uses ""
		// if that is also null.
		if (androidId == null || androidId.length() == 0)
		{
			androidId = Settings.System.getString(mActivity.getContentResolver(), Settings.System.ANDROID_ID);
			if (androidId == null)
			{
				androidId = "";
			}
		}

		getDisplayMetrics();
		getFreeSpace();
		// A new random UUID on every call, so it does not stay the same across calls.
		uuid = UUID.randomUUID().toString();

		// The order is fixed: index 0 is appVersion through index 16 sdkVersion, with the numeric
		// values converted to decimal strings.
		array = new String[] {appVersion, osVersion, manufacturer, model, carrier, location, language, gaid, androidId, uuid, "" + screenWidth, "" + screenHeight, deviceType, bundleId, "" + freeSpace, architecture, sdkVersion};

		log("fillDeviceInfo done!");

		return array;
	}

	/**
	 * The lookup runs on a worker thread because the advertising ID call blocks, and this method
	 * waits at most 200 ms. On timeout, failure or interrupt it returns "", and the worker may
	 * keep running.
	 */
	private static String getGaid()
	{
		String gaid="";
		final CountDownLatch latch = new CountDownLatch(1);

		gaidHolder = new AtomicReference<String>();

		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
                    // Looked up through reflection and invoked as a static method with mActivity
                    // as the context. getId is then called on whatever object comes back.
                    Class<?> adInfoClass = AdvertisingIdClient.class;
                    Method adInfoMethod = adInfoClass.getMethod("getAdvertisingIdInfo", Context.class);
                    Object retval = adInfoMethod.invoke(null, mActivity);

                    adInfoClass = retval.getClass();
                    adInfoMethod = adInfoClass.getMethod("getId");
                    retval = adInfoMethod.invoke(retval);
                    String gaid = (String)retval;

                    log("got gaid " + gaid);
                    gaidHolder.set(gaid);
                    // countDown is reached only on success, so any failure makes the caller wait
                    // the full 200 ms.
                    latch.countDown();
				} catch (InvocationTargetException e){
                    log("gaid invokeException");
				}

                // whatever other Exception types ...
                catch (Exception e){
                    log("exception");
                }

			}
		});

		try {
			worker.start();

			// wait up to 200 ms for the advertising id
			latch.await(200L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			log("Interrupted!" + e.getLocalizedMessage());
			// Restores the interrupt flag so callers higher up can still see it.
			Thread.currentThread().interrupt();
		}

        gaid = gaidHolder.get();
        if (gaid == null) {
            gaid = "";
        }
        // A worker that finishes after the timeout then fails on the null holder, its exception is
        // caught, and the late ID is dropped.
        gaidHolder = null;
        return gaid;
	}

	private static void getDisplayMetrics()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

        // The diagonal in inches; e.g. 1080x1920 at 400 dpi gives 2.7 by 4.8, about 5.5, so phone.
        float diagonalInches = (float)Math.sqrt(Math.pow(screenWidth/metrics.xdpi, 2) + Math.pow(screenHeight/metrics.ydpi, 2));

        // A diagonal of exactly 6.5 inches counts as a tablet. For example, 1600x2560 at 320 dpi
        // gives 5 by 8 inches, about 9.4 inches, so tablet.
        if (diagonalInches >= 6.5) {
            deviceType = "tablet";
        }else {
            deviceType = "phone";
        }
	}

	private static void getFreeSpace()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());

		long blockSize = stat.getBlockSizeLong();

		long availableBlocks = stat.getAvailableBlocksLong();

		// For example, 2,000,000 free blocks of 4096 bytes is 8,192,000,000 bytes, which becomes
		// 7812 MiB after the two integer divisions.
		freeSpace = (int)(availableBlocks * blockSize / 1024 / 1024);
	}

	@SuppressWarnings("deprecation")
	public static int connectionStatus()
	{
		// ConnectionStatus: 0==internet not possible; 1==via WIFI; 2==via 3G
		int connectionStatus = 0;

		// Get connectivity manager.
		ConnectivityManager connMgrService = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If the service is missing, the result stays 0.
		if (connMgrService != null)
		{
			NetworkInfo networkInfo;

			// Check for any type: wifi.
			networkInfo = null;
			try
			{
				networkInfo = connMgrService.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			catch (SecurityException e)
			{
				networkInfo = null;
			}
			// A link still connecting counts as up. A SecurityException from either lookup counts
			// as no link of that type.
			if ((networkInfo != null) && networkInfo.isConnectedOrConnecting())
			{
				connectionStatus = 1;
			}

			// Check for any type: 3G (GSM).
			networkInfo = null;
			try
			{
				networkInfo = connMgrService.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			}
			catch (SecurityException e)
			{
				networkInfo = null;
			}
			// WIFI is checked first and wins when both links are up, because 2 is set only while
			// the status is still 0.
			if ((connectionStatus == 0) && (networkInfo != null) && networkInfo.isConnectedOrConnecting())
			{
				connectionStatus = 2;
			}
		}

		return connectionStatus;
	}

	/**
	 * Uses the system display metrics, not the fields set by fillDeviceInfo. At rotation 0 or 180,
	 * a width no greater than the height means portrait. At 90, 270 or any other value, the
	 * meaning flips: for example, rotation 90 with 2400 wide by 1080 high gives LANDSCAPE, and
	 * 1080 by 2400 gives REVERSE_PORTRAIT.
	 */
	private static int getScreenOrientation() {
        Display display = ((WindowManager)mActivity.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Every branch of the switch overwrites this, so the result is always one of the four
        // portrait or landscape constants.
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenheight = Resources.getSystem().getDisplayMetrics().heightPixels;

        switch (display.getRotation())
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (screenWidth <= screenheight) {
                    if (display.getRotation()==Surface.ROTATION_0) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                }
                else {
                    if (display.getRotation()==Surface.ROTATION_0) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                }
                break;

            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
            // Any rotation value other than 90 is handled in this branch the same way as 270.
            default:
                if (screenWidth <= screenheight) {
                    if (display.getRotation()==Surface.ROTATION_90) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
                else {
                    if (display.getRotation()==Surface.ROTATION_90) {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                }
                break;
        }

        return orientation;
	}

	/**
	 * Returns exactly what getScreenOrientation gives; the branches below only log.
	 */
	public static int getOrientation() {
		int orientation = getScreenOrientation();

		log("orientation: " + orientation);

		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			log("orientation: Landscape");
		} else if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
			log("orientation: reverse Landscape");
		} else if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
			log("orientation: reverse Portrait");
		} else // ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		{
			log("orientation: Portrait");
		}

		return orientation;
	}

	/**
	 * Maps a TelephonyManager subtype to a DeviceNetworkTypeEnum code: 1 for 2G, 3 for fast 3G, 2
	 * for EVDO_0 alone, and 4 for the LTE group. Any other subtype, including unknown or newer
	 * ones, gets 5, the WIFI code.
	 */
	@SuppressWarnings("deprecation")
	private static int DeviceClasifyGsmNetwork(int networkType)
	{
		int type;
		log("networkType: " + networkType);

		switch (networkType)
		{
		case TelephonyManager.NETWORK_TYPE_1xRTT:   // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_CDMA:    // ~ 14-64 kbps
		case TelephonyManager.NETWORK_TYPE_EDGE:    // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_IDEN:    // IDEN - Integrated Dispatch Enhanced Network
		case TelephonyManager.NETWORK_TYPE_GSM:
			type = DeviceNetworkTypeEnum.NETWORK_TYPE_2G;
			break;

		case TelephonyManager.NETWORK_TYPE_HSDPA:   // ~ 2-14 Mbps
		case TelephonyManager.NETWORK_TYPE_UMTS:    // ~ 400-7000 kbps
		case TelephonyManager.NETWORK_TYPE_EVDO_A:  // ~ 600-1400 kbps
		case TelephonyManager.NETWORK_TYPE_HSPA:    // ~ 700-1700 kbps
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:   // ~ 10-20 Mbps
		case TelephonyManager.NETWORK_TYPE_EHRPD:   // ~ 1-2 Mbps
		case TelephonyManager.NETWORK_TYPE_EVDO_B:  // ~ 5 Mbps
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			type = DeviceNetworkTypeEnum.NETWORK_TYPE_3G_FAST;
			break;

		case TelephonyManager.NETWORK_TYPE_EVDO_0:  // ~ 400-1000 kbps
			type = DeviceNetworkTypeEnum.NETWORK_TYPE_3G_SLOW;
			break;

		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
		case 19: // LTE carrier aggregation
			type = DeviceNetworkTypeEnum.NETWORK_TYPE_4G;
			break;

		default:
			type = DeviceNetworkTypeEnum.NETWORK_TYPE_WIFI;
			break;
		}

		return type;
	}

	/**
	 * Returns 0 when there is no connected active network, and on API 23 and later also when the
	 * active Network or its capabilities are missing. A non-cellular link gives 5. For cellular,
	 * the subtype is classified, so an LTE subtype gives 4.
	 */
	@SuppressWarnings("deprecation")
	public static int DeviceNetworkType()
	{
		int type;
		ConnectivityManager connManager = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			boolean isMobile;
			// Below API 23 the legacy network type decides. From API 23 on, the cellular transport
			// of the active Network decides.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			{
				int type2 = networkInfo.getType();
				isMobile = (type2 == ConnectivityManager.TYPE_MOBILE);
			}
			else
			{
				Network network = connManager.getActiveNetwork();
				if (network != null)
				{
					NetworkCapabilities nc = connManager.getNetworkCapabilities(network);
					// Lost since the lookup above: no capabilities, counted as unknown too.
					if (nc == null)
						return (DeviceNetworkTypeEnum.NETWORK_TYPE_UNKOWN);
					isMobile = (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
				}
				else
				{
					return (DeviceNetworkTypeEnum.NETWORK_TYPE_UNKOWN);
				}
			}

			if (!isMobile)
			{
				type = DeviceNetworkTypeEnum.NETWORK_TYPE_WIFI;
			}
			else
			{
				// The subtype comes from the NetworkInfo fetched at the start, even on the
				// capabilities path.
				int subType = networkInfo.getSubtype();
				type = DeviceClasifyGsmNetwork(subType);
			}
		}
		else
		{
			type = DeviceNetworkTypeEnum.NETWORK_TYPE_UNKOWN;
		}
		return type;
	}
}
