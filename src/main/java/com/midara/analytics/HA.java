/*
 * Gathers device and app details into static fields and runs blocking HTTP requests. The device
 * queries go through HA.mActivity, which SetActivity must set before connectionStatus or
 * fillDeviceInfo is called. fillDeviceInfo reads package, build, telephony, locale, settings,
 * display and storage data, starts the identifier fetches in AndroidID, and returns everything as
 * a fixed-order string array. doHttpsRequest runs each request on its own Downloader thread and
 * waits on a latch with a timeout that grows with the payload size. It then reads the status code
 * and body that the thread left in atomics. Live Downloaders sit in the shared downloaders list,
 * which is guarded by its own monitor, so terminateAll can disconnect them.
 */
package com.midara.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HA {

    /**
     * Shared Context for this class and AndroidID; while it is null, connectionStatus and
     * fillDeviceInfo throw NullPointerException.
     */
    public static Activity mActivity;

    public static void SetActivity(Activity _Activity) {
        mActivity = _Activity;
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile and 0 otherwise. Wi-Fi is tested first, so a device with
     * both networks reports 1. A SecurityException, as when the network-state permission is
     * missing, leaves that network null, and it counts as down.
     */
    public static int connectionStatus() {

        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {

            NetworkInfo wifi = null;
            NetworkInfo mobile = null;
            try {
                wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } catch (SecurityException e) {
            }
            try {
                mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            } catch (SecurityException e) {
            }
            if (wifi != null && wifi.isConnectedOrConnecting()) {
                return 1;
            }
            if (mobile != null && mobile.isConnectedOrConnecting()) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Blocking request on a worker thread; returns {status code, body}, where the code stays "404"
     * if no response came and the body is "" unless a 2xx body was read in time.
     */
    public static String[] doHttpsRequest(String endpoint, String location, String protocol, String[] params, String[] heads, byte[] body) {
        // The timeout grows by 10 s per whole KiB of payload, using integer division. A 5000-byte
        // body gives 5000/1024 = 4, so the wait is 60 + 40 = 100 s; bodies under 1024 bytes add
        // nothing.
        CountDownLatch latch = new CountDownLatch(1);
        long timeOut = 60; // seconds
        if (body != null) {
            timeOut += body.length / 1024 * 10;
        }
        Downloader downloader = new Downloader(latch, endpoint, location, protocol, params, heads, body);
        // Registered before start, so terminateAll can reach the request while it runs.
        synchronized (downloaders) {
            downloaders.add(downloader);
        }
        downloader.start();
        try {
            // The boolean result is ignored. After a timeout, terminate disconnects the
            // still-running worker, and the values read below are whatever it had stored by then.
            // An interrupt skips terminate and leaves the worker running.
            latch.await(timeOut, TimeUnit.SECONDS);
            downloader.terminate();
        } catch (InterruptedException interruptedException) {
        }
        synchronized (downloaders) {
            downloaders.remove(downloader);
        }
        int code = downloader.errorCode.get();
        String response = downloader.response.get();
        if (response == null) {
            response = "";
        }
        return new String[]{Integer.toString(code), response};
    }

    // device info //

    static private final String LONG_OS_VERSION_MATCH = "Android OS ([0-9.]+) \\/ API.*";

    /**
     * These fields are set by fillDeviceInfo and keep their values between calls, so each call
     * overwrites the previous run.
     */
    public static String appVersion = "";
    public static String osVersion = "";
    public static String manufacturer = "";
    public static String model = "";
    public static String carrier = "";
    public static String location = "";
    public static String language = "";
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Either "tablet" or "phone"; null until getDisplayMetrics has run.
     */
    public static String deviceType;
    public static String bundleId;
    /**
     * Free space on the data partition, in whole MB.
     */
    public static int freeSpace;
    public static String architecture = "";
    public static String gaid = "";
    public static String appSetId = "";
    public static String androidId = "";
    public static String uuid = "";

    /**
     * Requests currently in flight; synchronize on the list itself whenever reading or changing
     * it.
     */
    public static ArrayList<Downloader> downloaders = new ArrayList<>();

    /**
     * Each request runs on its own thread and publishes its results through errorCode and
     * response, so the caller can read them after the latch falls or the wait times out.
     */
    public static class Downloader extends Thread {

        public Downloader(CountDownLatch latch, String endpoint, String location, String protocol, String[] params, String[] headers, byte[] postPayload) {
            super();
            this.latch = latch;
            this.endpoint = endpoint;
            this.location = location;
            this.protocol = protocol;
            this.params = params;
            this.headers = headers;
            this.postPayload = postPayload;
        }

        /**
         * Stays 404 unless a response code is read; it is stored before the body is read.
         */
        public AtomicInteger errorCode = new AtomicInteger(404);
        /**
         * Holds the body only if its input stream was read to the end. It stays null if anything
         * threw, and HttpURLConnection throws from getInputStream for status 400 and above.
         */
        public AtomicReference<String> response = new AtomicReference<String>();
        public CountDownLatch latch;
        /**
         * con, os and in are fields so that terminate, called from another thread, can close them
         * in the middle of a request.
         */
        public HttpURLConnection con = null;
        public OutputStream os = null;
        public String endpoint;
        public String location;
        public String protocol;
        public String headers[];
        public String params[];
        public byte[] postPayload;
        public InputStream in;

        @Override
        public void run() {
            try {
                URL url = makeUrl();
                con = (HttpURLConnection) url.openConnection();
                // These socket timeouts apply per step, a 60 s connect and a 10 s wait per read;
                // the caller's latch wait bounds the whole request separately.
                con.setConnectTimeout(60000);
                con.setReadTimeout(10000);
                if (postPayload != null) {
                    con.setRequestMethod("POST");
                } else {
                    con.setRequestMethod("GET");
                }
                fillHeaders(con);

                if (postPayload != null) {
                    con.setDoOutput(true); // not implied by POST outside Android's own HttpURLConnection
                    // os is kept in the field while writing, so a concurrent terminate can close
                    // it; the field is cleared once the stream is closed.
                    os = con.getOutputStream();
                    os.write(postPayload);
                    os.close();
                    os = null;
                }

                // Ignored if getOutputStream already opened the connection; for GET it opens the
                // connection here.
                con.connect();
                int code = con.getResponseCode();
                errorCode.set(code);
                in = con.getInputStream();
                String r = read(in);
                response.set(r);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // Closes the connection and streams on success or failure before the latch is
                // released.
                terminate();
            }
            // Only reached after terminate, so when the caller wakes in time, the worker no longer
            // holds the connection.
            latch.countDown();
        }

        /**
         * Synchronized because the worker's finally block, the waiting caller and terminateAll may
         * all call it. con is nulled, so only the first call disconnects.
         */
        public synchronized void terminate() {
            if (con != null) {
                con.disconnect();
                con = null;
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        private URL makeUrl() throws Exception {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(protocol).authority(endpoint).appendEncodedPath(location);
            for (int i = 0; i < params.length; i += 2) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
            return new URL(builder.build().toString());
        }

        /**
         * headers uses the same alternating key/value layout. setRequestProperty replaces any
         * earlier value for a repeated key.
         */
        private void fillHeaders(HttpURLConnection con) {
            for (int i = 0; i < headers.length; i += 2) {
                con.setRequestProperty(headers[i], headers[i + 1]);
            }
        }

        /**
         * Reads to the end of the stream in 128-byte chunks and buffers the whole body in memory.
         */
        private String read(InputStream in) throws Exception {
            byte buffer[] = new byte[128];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (true) {
                int r = in.read(buffer);
                if (r < 0) {
                    break;
                } else {
                    // Decoded once at the end, as UTF-8, so a multibyte character split across
                    // chunks stays whole.
                    bytes.write(buffer, 0, r);
                }
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Returns 18 strings whose positions are fixed by the assignments below, from app version at
     * index 0 to the UUID at index 17. Reordering them or changing the count changes what every
     * index means to the caller.
     */
    public static String[] fillDeviceInfo() {
        PackageInfo pInfo;
        try {
            // If the package is not found, appVersion and bundleId keep their previous values;
            // bundleId starts null.
            pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            appVersion = pInfo.versionName;
            bundleId = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        osVersion = Build.VERSION.RELEASE;
        if (osVersion.matches(LONG_OS_VERSION_MATCH)) {
            Pattern pattern = Pattern.compile(LONG_OS_VERSION_MATCH);
            Matcher matcher = pattern.matcher(osVersion);
            if (matcher.find()) {
                osVersion = matcher.group(1);
            }
        }
        architecture = System.getProperty("os.arch");
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;

        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = tm.getNetworkOperatorName();

        // Location is always reported empty.
        location = "";

        language = Locale.getDefault().getLanguage();

        // Amazon devices skip both identifier fetches, so gaid and appSetId keep their earlier
        // values, "" by default.
        if (!"Amazon".equals(manufacturer)) {
            // Each call returns the id once fetched, else "" while it starts the fetch.
            gaid = AndroidID.getGaid();
            appSetId = AndroidID.getAppSetId();
        }

        // Secure.ANDROID_ID is tried first. The System setting is only consulted when that value
        // is null or empty, and a null there becomes "".
        String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id != null && android_id.length() > 0) {
            androidId = android_id;
        } else {
            android_id = Settings.System.getString(mActivity.getContentResolver(), Settings.System.ANDROID_ID);
            if (android_id == null) {
                android_id = "";
            }
            androidId = android_id;
        }

        getDisplayMetrics();
        getFreeSpace();
        getSupportedABIs();

        // A new random UUID on every call, never stored elsewhere.
        uuid = UUID.randomUUID().toString();

        String results[] = new String[18];
        int i = 0;
        results[i++] = appVersion;
        results[i++] = osVersion;
        results[i++] = manufacturer;
        results[i++] = model;
        results[i++] = carrier;
        results[i++] = location;
        results[i++] = language;
        results[i++] = gaid;
        results[i++] = androidId;
        results[i++] = appSetId;
        results[i++] = "" + screenWidth;
        results[i++] = "" + screenHeight;
        results[i++] = deviceType;
        results[i++] = bundleId;
        results[i++] = "" + freeSpace;
        results[i++] = architecture;
        results[i++] = supportedABIs;
        results[i++] = uuid;
        downloaders = new ArrayList<>();
        return results;
    }

    /**
     * Disconnects every registered request while holding the list lock. The null check guards the
     * list field, which fillDeviceInfo reassigns.
     */
    public static void terminateAll() {
        if (downloaders != null) {
            synchronized (downloaders) {
                for (Downloader d : downloaders) {
                    d.terminate();
                }
            }
        }
    }

    /**
     * Classifies the screen by its physical diagonal. For example, 1080x2340 px at 400 dpi is 2.7
     * by 5.85 in, whose diagonal is sqrt(7.29 + 34.22), about 6.44 in, so the device counts as a
     * phone. A diagonal of 6.5 in or more counts as a tablet.
     */
    private static void getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        //calculation for tablet or smartphone
        float yInches = screenHeight / metrics.ydpi;
        // An int divided by a float dpi value gives fractional inches.
        float xInches = screenWidth / metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
        float minDiagonalInches = 6.5F;
        if (diagonalInches >= minDiagonalInches) {
            deviceType = "tablet";
        } else {
            deviceType = "phone";
        }
    }

    private static void getFreeSpace() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        // Computed in long before narrowing. For example, 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000 bytes, which is 3906 MB after truncation.
        long freeMB = (availableBlocks * blockSize) / 1024L / 1024L;
        freeSpace = (int) freeMB;
    }

    /**
     * The ABIs joined with '|', for example "arm64-v8a|armeabi-v7a"; "" if there are none.
     */
    static public String supportedABIs = "";

    private static void getSupportedABIs() {
        // Starts empty, so calling fillDeviceInfo again does not repeat the ABIs.
        supportedABIs = "";
        for (String abi : Build.SUPPORTED_ABIS) {
            supportedABIs = supportedABIs + abi + "|";
        }
        if (!supportedABIs.isEmpty()) {
            // Drops the trailing '|' that the loop leaves.
            supportedABIs = supportedABIs.substring(0, supportedABIs.length() - 1);
        }
    }

}
