/*
 * Performs blocking HTTP requests by running each one on a worker thread and waiting on a latch
 * with a time limit. doHttpsRequest builds a Downloader from flat name/value string arrays,
 * registers it in the shared downloaders list, starts it and waits. The worker builds the URL,
 * applies timeouts, method, headers and any body, then reads the response into a byte buffer and
 * records status and headers before counting the latch down. The caller returns a string array of
 * status code, body length, Base64 body and lowercase header name/value pairs. terminateAll aborts
 * every registered downloader by closing its connection and streams.
 */
package com.midara.http;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HTTPModule
{
    /**
     * Holds the downloaders currently in flight. Access is guarded by synchronizing on the list,
     * so terminateAll can reach them.
     */
    public static ArrayList<Downloader> downloaders = new ArrayList<Downloader>();
    private static final String TAG = "HTTP Module";
    public static boolean DEBUG = false;

    /**
     * Each instance handles one request. Its fields are written by the worker thread and read by
     * the waiting caller once the latch is released or the wait times out.
     */
    public static class Downloader extends Thread
    {
        public CountDownLatch latch;
        public String endpoint;
        public String location;
        public String protocol;
        public String[] params;
        public String[] headers;
        public String[] requestParams;
        public byte[] postPayload;
        public int requestType;
        public HttpURLConnection con = null;

        public List<String> responseHeader = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The code starts at 404, so a request that fails before a status code is read still
         * reports a non-2xx result.
         */
        public AtomicInteger errorCode = new AtomicInteger(404);
        public AtomicReference<String> response = new AtomicReference<String>();
        public ByteArrayOutputStream responseBinary = new ByteArrayOutputStream();
        public InputStream in;
        public OutputStream os;

        /**
         * Synchronized because both the worker's finally block and the waiting caller call it. The
         * connection is nulled after disconnecting, so a second call skips it. Disconnecting from
         * the caller's thread unblocks a worker still waiting on the network.
         */
        public synchronized void terminate()
        {
            log("Downloader: terminating ");
            if (con != null)
            {
                con.disconnect();
                con = null;
            }
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (Exception e)
                {}
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {}
            }
        }

        @Override public void run()
        {

            try
            {
                log("Downloader: run " + endpoint + " " + location);
                URL url = makeUrl();
                log("Downloader: : url is " + url.toString());
                con = (HttpURLConnection) url.openConnection();

                // Defaults are 60 s to connect and DEFAULT_TIMEOUT to read. requestParams can
                // override either value in seconds, so a "connectionTimeout" of "5" becomes 5000
                // ms. A non-numeric value throws NumberFormatException, which ends the run through
                // the catch block.
                con.setConnectTimeout(60000);
                con.setReadTimeout(Downloader.DEFAULT_TIMEOUT);
                HashMap<String, String> requestParams = getRequestParams();
                if(requestParams.containsKey("connectionTimeout"))
                {
                    int connectionTimeout = Integer.parseInt(requestParams.get("connectionTimeout"));
                    con.setConnectTimeout(connectionTimeout * 1000);
                }
                if(requestParams.containsKey("readTimeout"))
                {
                    int readTimeout = Integer.parseInt(requestParams.get("readTimeout"));
                    con.setReadTimeout(readTimeout * 1000);
                }
                
                log("Downloader: connectionTimeout = " + con.getConnectTimeout());
                log("Downloader: readTimeout = " + con.getReadTimeout());

                // 0 is GET, 1 is POST and 2 is HEAD. Any other value leaves HttpURLConnection's
                // default method, GET.
                if (requestType == 0)
                {
                    con.setRequestMethod("GET");
                }
                else if (requestType == 1)
                {
                    con.setRequestMethod("POST");
                }
                else if (requestType == 2)
                {
                    con.setRequestMethod("HEAD");
                }

                fillHeaders(con);

                // A payload is written for any request type, not only POST. The stream is nulled
                // after closing, so terminate does not close it again.
                if (postPayload != null)
                {
                    log("Downloader: post payload size is " + postPayload.length);

                    con.setDoOutput(true); // not implied by POST outside Android's own HttpURLConnection
                    os = con.getOutputStream();
                    os.write(postPayload);
                    os.close();
                    os = null;
                }
                else
                {
                    log("Downloader: no payload");
                }

                final long timeStart = System.nanoTime();
                con.connect();
                // The code is recorded before headers and body are read, so a caller that times
                // out can still see it.
                final int rc = con.getResponseCode();
                errorCode.set(rc);
                
                final long timeConnect = System.nanoTime();
                log("Downloader: connection time: " + (timeConnect - timeStart)/1000000);

                // The status line appears under a null key and is skipped. Multiple values for one
                // header are joined, each followed by a space, so a single "text/html" value is
                // stored as "text/html " after the lowercased name.
                for (Map.Entry<String, List<String>> entry: con.getHeaderFields().entrySet())
                {
                    String value = "";
                    for (String innerValue: entry.getValue())
                    {
                        value += innerValue + " ";
                    }
                    if (entry.getKey() != null && !entry.getKey().isEmpty())
                    {
                        responseHeader.add(entry.getKey().toLowerCase());
                        responseHeader.add(value);
                    }
                }
                // Any 2xx code reads the normal body; other codes read the error body.
                if (rc / 100 == 2)
                {
                    in = con.getInputStream();

                }
                else
                {
                    in = con.getErrorStream();
                }
                this.responseBinary = readBinary(in);
                
                final long timeRead = System.nanoTime();
                log("Downloader: reading time: " + (timeRead - timeStart)/1000000);

                log("Downloader: return code " + errorCode);
                log("Downloader: paylod length: " + this.responseBinary.size());
                log("Downloader: done");
            }
            catch (Exception e)
            {
                log("Downloader: ERROR: " + e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                // This runs on success and failure alike, so the latch is always released. An
                // exception therefore never makes the caller wait out the full timeout.
                this.terminate();
                latch.countDown();
            }
        }

        /**
         * Uri.Builder uses endpoint as an already-encoded authority and location as an
         * already-encoded path, while query names and values get percent-encoded. params must hold
         * name/value pairs, so an odd length throws ArrayIndexOutOfBoundsException.
         */
        private URL makeUrl() throws Exception
        {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(protocol).encodedAuthority(endpoint).appendEncodedPath(location);
            for (int i = 0; i < params.length; i += 2)
            {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }

            return new URL(builder.build().toString());
        }

        private void fillHeaders(HttpURLConnection con)
        {
            // Even indices are header names and odd indices are their values. setRequestProperty
            // replaces any earlier value for the same name.
            for (int i = 0; i < headers.length; i += 2)
            {
                con.setRequestProperty(headers[i], headers[i + 1]);
            }
        }

        public HashMap<String, String> getRequestParams()
        {
            HashMap<String, String> map = new HashMap<String, String>();
            // A later duplicate key overwrites an earlier one.
            for (int i = 0; i < requestParams.length; i += 2)
            {
                map.put(requestParams[i], requestParams[i + 1]);
            }
            return map;
        }

        private String read(InputStream in) throws Exception
        {
            StringBuilder result = new StringBuilder();
            byte[] buffer = new byte[128];
            while (true)
            {
                int n = in.read(buffer);
                if (n < 0)
                {
                    break;
                }
                result.append(new String(buffer, 0, n));
            }
            return result.toString();
        }

        private ByteArrayOutputStream readBinary(InputStream in) throws Exception
        {
            // Copies the stream in 128-byte chunks until read returns -1, keeping every byte
            // unchanged.
            byte[] buffer = new byte[128];
            ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
            
            while (true)
            {
                int n = in.read(buffer);
                if (n < 0)
                {
                    break;
                }
                targetStream.write(buffer, 0, n);
            }
            return targetStream;
        }

        public Downloader(CountDownLatch latch, String endpoint, String location, String protocol, 
                    String[] params, String[] headers, String[] requestParams, byte[] postPayload, int requestType)
        {
            this.latch = latch;
            this.endpoint = endpoint;
            this.location = location;
            this.protocol = protocol;
            this.params = params;
            this.headers = headers;
            this.requestParams = requestParams;
            this.postPayload = postPayload;
            this.requestType = requestType;
        }

        private static final int DEFAULT_TIMEOUT = 10000; // default 10s
    }

    public static String[] doHttpsRequest(String endpoint, String location, String protocol, 
        String[] params, String[] headers, String[] requestParams, byte[] postPayload, int requestType)
    {
        log("doHttps: "+endpoint + " " + location + ", type: " + requestType);

        CountDownLatch latch = new CountDownLatch(1);
        // The wait grows by 10 s per full KiB of payload, using integer division. A 5000-byte
        // payload gives 5000/1024 = 4, so the wait is 60 + 40 = 100 s, while a 1000-byte payload
        // adds nothing.
        long timeout = 60; // sec
        if(null!=postPayload)
        {
            timeout += (postPayload.length/1024*10);
        }
        Downloader downloader = new Downloader(latch, endpoint, location, protocol, params, headers, requestParams, postPayload, requestType);
        // Reads the same requestParams the worker parses for its own timeouts. For example, a
        // connectionTimeout of "30" and a readTimeout of "20" give a 50 s wait.
        HashMap<String, String> downloaderParams = downloader.getRequestParams();
        if(downloaderParams.containsKey("connectionTimeout"))
        {
            long connectionTimeout = Long.parseLong(downloaderParams.get("connectionTimeout"));
            // connectionTimeout, plus readTimeout when given, replaces the computed wait entirely,
            // including the payload allowance.
            timeout = connectionTimeout;
            if(downloaderParams.containsKey("readTimeout"))
            {
                timeout += Long.parseLong(downloaderParams.get("readTimeout"));
            }
        }
        log("doHttps: latch timeout: " + timeout);
        synchronized (downloaders)
        {
            log("doHttps: pendings " + downloaders.size());
            downloaders.add(downloader);
        }
        downloader.start();
        try
        {
            final long timeStart = System.nanoTime();
            // await returns either when the worker counts down or when the time is up. The elapsed
            // time is compared below to tell which one happened.
            latch.await(timeout*1000, TimeUnit.MILLISECONDS);
            final long timeWaiting = System.nanoTime();
            log("doHttps: latch.await finished in " + (timeWaiting - timeStart)/1000000 + " of "+timeout*1000+" milisecs.");

            // Both sides are in nanoseconds, since timeout in seconds is multiplied by 10^9. The
            // result is only logged, and the response is assembled the same way either way.
            if((timeWaiting-timeStart)>=(timeout*1000000000) || downloader.errorCode.get()/100 != 2)
            {
                log("doHttps: Error due to timeout or processing error: " + downloader.errorCode.get());
            }

            // Aborts a worker still running after a timeout. If the worker has already finished,
            // its connection is already null and only the stream closes are repeated.
            downloader.terminate();
        }
        catch (InterruptedException e)
        {
            log("Interrupted!" + e.getLocalizedMessage());
            // Restores the interrupt flag so the calling thread can still observe it.
            Thread.currentThread().interrupt();
        }
        log("doHttps: finished waiting");
        synchronized (downloaders)
        {
            downloaders.remove(downloader);
            log("doHttps: remaining pendings " + downloaders.size());
        }
        int rc = downloader.errorCode.get();
        String responseText = downloader.response.get();
        log("doHttps: " + rc + " " + (responseText == null ? "" : responseText));
        // If the encoding below throws, this stays a one-element array holding null, and the
        // header pairs follow it.
        String[] rcAsString = new String[1];
        try
        {
            final byte[] responseBytes = downloader.responseBinary.toByteArray();
            final String responseBase64AsString = Base64.encodeToString(responseBytes, Base64.NO_WRAP);
            // The length counts the raw bytes, not the Base64 text. For example, a 3-byte body
            // gives "3", while its encoded string has 4 characters.
            int byteArrayLen = downloader.responseBinary.toByteArray().length;
            String byteArrayLenStr = Integer.toString(byteArrayLen);
            log("byte array length: " + byteArrayLen + ", as string len: " + byteArrayLenStr);
            rcAsString = new String[]{Integer.toString(rc), byteArrayLenStr, responseBase64AsString};
        }
        catch (Exception e)
        {
            log("[ERROR] Something went wrong");
        }

        String[] header = downloader.responseHeader.toArray(new String[] {});
        // Header pairs are appended after the three leading entries. For example, a 200 response
        // with one header gives ["200", "3", base64 body, "content-type", "text/html "].
        String[] responseStrings = Arrays.copyOf(rcAsString, rcAsString.length + header.length);

        System.arraycopy(header, 0, responseStrings, rcAsString.length, header.length);

        for(String k : responseStrings)
        {
            log("doHttps: " + "elem: " + k);
        }
        return responseStrings;
    }

    public static void terminateAll()
    {
        log("terminate all");
        if (downloaders != null)
        {
            synchronized (downloaders)
            {
                for (Downloader d : downloaders)
                {
                    d.terminate();
                }
            }
        }
        log("terminate all done!");
    }

    public static void resetDownloaders()
    {
        log("reset downloaders");
        // Replaces the list rather than clearing it. Downloaders registered before this call are
        // no longer reached by terminateAll, and their later remove calls act on the new list.
        downloaders = new ArrayList<Downloader>();
    }

    private static void log(String message){
        // All output is suppressed unless DEBUG is set.
        if (DEBUG)
            Log.d(TAG, message);
    }

}
