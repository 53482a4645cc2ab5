/*
 * Fetches two device identifiers, the advertising ID and the app set ID, without blocking the
 * caller. Each getter returns the cached value once a background fetch has stored one; until then
 * it starts a new thread to fetch the value and returns "" at once. Results land in static
 * AtomicReference holders, which later calls read. Both fetches use HA.mActivity as their Context,
 * so HA.SetActivity must run first. The advertising ID comes through androidx.ads when a provider
 * is available, and otherwise through Play services looked up by reflection.
 */
package com.midara.analytics;

import android.content.Context;
import android.util.Log;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;
import androidx.annotation.NonNull;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class AndroidID {

    /**
     * Null until a fetch succeeds and still null after a failure, so the next call tries again.
     * Written by callback or worker threads and read by callers, hence atomic.
     */
    private static AtomicReference<String> gaidHolder = new AtomicReference<String>();
    private static AtomicReference<String> appSetIdHolder = new AtomicReference<String>();

    /**
     * Each call made while the holder is null spawns a fresh thread. Repeated calls before the
     * first result arrives therefore run several fetches at once, and the last one to succeed sets
     * the value.
     */
    public static String getGaid() {

        // check if this has been already fetched
        // if not then fetch this
        if (gaidHolder.get() != null) {
            return gaidHolder.get();
        }

        // new API (androidx.ads.identifier)
        FutureCallback<AdvertisingIdInfo> callback = new FutureCallback<AdvertisingIdInfo>() {

            @Override
            public void onSuccess(AdvertisingIdInfo result) {
                // Runs on whichever thread completes the future, because exec runs commands
                // inline.
                String sGoogleAdId = result.getId();
                log("got gaid (new solution) " + sGoogleAdId);
                gaidHolder.set(sGoogleAdId);
            }

            @Override
            public void onFailure(Throwable t) {
                log("gaid (new solution) Failed to connect to Advertising ID provider.");
            }
        };

        // A direct executor: the callback runs synchronously on the completing thread, and the log
        // line only follows after the callback returns.
        Executor exec = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
                log("gaid (new solution) executor triggered");

            }
        };
        // END - new API

        Thread gaidThread = new Thread(new Runnable() {

            @Override
            public void run() {
                //check if API for new google ads is available
                if (AdvertisingIdClient.isAdvertisingIdProviderAvailable(HA.mActivity)) {
                    ListenableFuture<AdvertisingIdInfo> adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HA.mActivity);
                    Futures.addCallback(adInfo, callback, exec); // update the AD ID
                } else {
                    // - start - old API solution

                    try {
                        // The class is looked up by name, so this code still loads when Play
                        // services ads is absent, and a missing class only leaves the holder null.
                        // The method is static, hence the null receiver; it blocks, which is why
                        // it runs off the caller's thread.
                        Method advertisingInfoMethod = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient").getMethod("getAdvertisingIdInfo", Context.class);
                        Object advertisingInfo = advertisingInfoMethod.invoke(null, HA.mActivity);
                        Method getId = advertisingInfo.getClass().getMethod("getId");
                        String value = (String) getId.invoke(advertisingInfo);
                        log("got gaid (old solution)" + value);
                        gaidHolder.set(value); // update the AD ID
                    } catch (ClassNotFoundException e) {
                        log("gaid (old solution) ClassNotFoundException");
                    } catch (InvocationTargetException e) {
                        log("gaid (old solution) invokeException");
                    } catch (Exception e) {
                        log("gaid (old solution) exception");
                    }

                    // - end - old API solution
                }
            }
        });

        // start the gaidThread
        gaidThread.start();

        // instant return always
        // value will be fetched in parallel and it won't be returned at first try
        return "";
    }

    /**
     * Follows the same pattern as getGaid, but with the Play services App Set client. Listeners
     * added without an executor are called back on the main thread, so the holder is set there.
     */
    public static String getAppSetId() {

        if (appSetIdHolder.get() != null) {
            return appSetIdHolder.get();
        }

        Thread appSetIdThread = new Thread(new Runnable() {

            @Override
            public void run() {

                AppSetIdClient client = AppSet.getClient(HA.mActivity);
                Task<AppSetIdInfo> task = client.getAppSetIdInfo();

                task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                    @Override
                    public void onSuccess(AppSetIdInfo info) {
                        String id = info.getId();
                        // The scope is only logged, never stored.
                        int scope = info.getScope();
                        log("got appSetID: " + id + " | scope: " + scope);
                        appSetIdHolder.set(id);
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        log("appSetId failed to retrieve");
                    }
                });
            }
        });
        appSetIdThread.start();
        return "";
    }

    /**
     * Debug-level logging under one fixed tag, used by both fetches.
     */
    public static void log(String message) {
        Log.d("MidaraAnalytics", message);
    }


}
