/*
 * Downloads the body of one HTTP or HTTPS URL into memory and keeps it for later retrieval. The
 * constructor stores the URL string, executeRequest runs the download synchronously on the calling
 * thread, and getResponseData or the public field gives the bytes afterwards. Data is stored only
 * for a 200 response whose body was fully read. Any other outcome, including an exception, leaves
 * the field unchanged, which is null unless an earlier call succeeded.
 */
package com.midara;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AndroidUrlRequest {
    private static String TAG = "AndroidUrlRequest";
    /**
     * Gates both log and the error logging in downloadHttpData; with false, failures leave no
     * trace.
     */
    private static boolean DEBUG = false;

    private static void log(String message) {
        if (DEBUG)
            Log.d(TAG, message);
    }

    public byte[] mResponseData = null;

    private String mUri = null;

    public AndroidUrlRequest(String uri) {
        log("AndroidUrlRequest create object with uri: " + uri);

        mUri = uri;
    }

    /**
     * Does nothing when the URL is null; callers can tell success only by whether getResponseData
     * is non-null afterwards.
     */
    public void executeRequest() {
        log("executeRequest");

        if (mUri != null) {
            log("executeRequest - uri is set: " + mUri);

            downloadHttpData(mUri);
        }
    }

    private void downloadHttpData(final String urlString)
    {
        log("getHttpData " + urlString);

        InputStream inStream = null;
        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream outResponse = null;

        try {
            URL url;
            URLConnection urlc;
            url = new URL(urlString);
            urlc = url.openConnection();

            log("getHttpData openedConnection");

            // openConnection gives a non-HTTP connection for schemes such as file or ftp; those
            // are rejected here, and the IOException ends in the generic catch below.
            if ( !(urlc instanceof HttpURLConnection))
            {
                throw new IOException("URL is not an Http URL");
            }

            urlConnection = (HttpURLConnection) urlc;

            // Connecting may take up to 60 seconds, while each single read may stall at most 10
            // seconds before a SocketTimeoutException ends the download with no data.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            int response = urlConnection.getResponseCode();
            log("getHttpData openedConnection getResponseCode: " + response);

            // Any other status, such as 204 or 404, leaves mResponseData untouched.
            if (response == HttpURLConnection.HTTP_OK) {
                int sizeInput = 0;
                int contentLength = urlConnection.getContentLength();
                log("getHttpData executeRequest - content length: " + contentLength);

                // An empty body (0) is never read, so empty responses yield null data. A missing
                // length (-1), as with chunked or compressed bodies, keeps whatever the stream holds.
                if (contentLength != 0)
                {
                    inStream = urlConnection.getInputStream();
                    if (inStream != null) {
                        outResponse = new ByteArrayOutputStream();
                        int bytesRead = 0;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at end of stream, which ends the loop; for example a
                        // 2500-byte body can arrive as 1024, 1024 and 452 bytes, giving sizeInput
                        // 2500.
                        while ((bytesRead = inStream.read(buffer)) > 0) {
                            outResponse.write(buffer, 0, bytesRead);
                            sizeInput += bytesRead;
                        }

                        log("getHttpData executeRequest - content sizeInput read: " + sizeInput);

                        // Only keep the data when the whole announced body arrived
                        if (contentLength == sizeInput || contentLength < 0)
                        {
                            // If the stream ended early, say 2000 of an announced 2500 bytes, the
                            // bytes read are dropped and the field keeps its previous value.
                            mResponseData = outResponse.toByteArray();
                            log("getHttpData executeRequest - content sizeInput and length are correct");
                        }
                    }
                }
            }

            if (urlConnection != null)
            {
                log("executeRequest - response code: " + response);
            }

            log("done");
        } catch (MalformedURLException e) {
            if (DEBUG)
                Log.e(TAG, "Error in getHttpData malformedURLException", e);
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "Error in getHttpData IOException", e);
        } finally {
            // Cleanup runs in finally so it happens on success and on every exception; each close
            // has its own try so one failure does not skip the rest.
            if(outResponse != null)
            {
                try{outResponse.close();} catch (Exception e){
                    if (DEBUG)
                        Log.e(TAG, "Error in getHttpData during out close", e);
                }
            }

            if(inStream != null)
            {
                try{inStream.close();} catch (Exception e){
                    if (DEBUG)
                        Log.e(TAG, "Error in getHttpData during in close", e);
                }
            }

            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns the array stored by the last successful download, not a copy.
     */
    public byte[] getResponseData ()
    {
        return mResponseData;
    }
}
