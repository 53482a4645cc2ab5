/*
 * Activity that sets up third-party SDKs and crash reporting, refreshes deep links on start and on
 * new intents, and offers static triggers for crashes and hangs. The static block loads the native
 * library behind the getter methods, so it has run before onCreate reads keys and URLs from them.
 * AppsFlyer and Intercom start before the superclass onCreate and Sentry starts after it. Sentry
 * is disposed again in onDestroy.
 */
package com.midara.casino;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.norlania.appsflyer.AppsFlyer;
import com.midara.deeplink.DeepLink;
import com.midara.deeplink.IIntentUpdatable;
import com.midara.intercomsdk.IntercomSDK;
import com.midara.sentry.SentryActivity;

public class BootActivity extends ClawActivity implements IIntentUpdatable {

    static {
        System.loadLibrary("ClawApp");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
		
        ClawActivityCommon.SetSimulateUserOrientation(ClawActivityCommon.Orientation.USER_LANDSCAPE);
		AppsFlyer.reportLaunch(this,getAppsflyerKey(),getAppsflyerSenderId());
		IntercomSDK.initialize(getContactPointAppId(), getContactPointApiKey(), getApplication());
		IntercomSDK.shouldShowInAppMessages(false);
		
		super.onCreate(savedInstanceState);

        Log.i(getClass().getName(), "initializing ER crash reporting");
        // Passes ClawActivityCommon.mActivity rather than this, and reads it only after the
        // superclass onCreate has run.
        SentryActivity.init(ClawActivityCommon.mActivity
                , getMinidumpsUrl()
                , getDsnAddress()
                , getFeedbackUrl()
                , getBuildType()
                , getPackageShortName()
                , getTargetName()
        );
        
        SentryActivity.StartJavaExceptionsLogging();
        
        SentryActivity.StartNativeCrashesLogging();
    }

    private static native String getAppsflyerKey();
    private static native String getAppsflyerSenderId();
    private static native String getContactPointAppId();
    private static native String getContactPointApiKey();
    private static native String getMinidumpsUrl();
    private static native String getDsnAddress();
    private static native String getFeedbackUrl();
    private static native String getBuildType();
    private static native String getPackageShortName();
    private static native String getTargetName();

    @Override
    public void onStart()
    {
        super.onStart();

        // Runs on every start, so the deep-link setup is repeated each time the activity becomes
        // visible.
        DeepLink.init(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(getClass().getName(), "disposing ER crash reporting");
        SentryActivity.dispose();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Stores the new intent so that later getIntent() calls see it, and only then rebuilds the
        // deep-link state.
        setIntent(intent);

        DeepLink.reinit();

        Log.i(getClass().getName(), "onNewIntent ");
    }

    @Override
    public void setNewIntent(Intent intent)
    {
        // Entry point for IIntentUpdatable. It routes through onNewIntent so that both paths
        // update the intent and the deep links the same way.
        onNewIntent(intent);
    }

    public static void crashMe(final boolean mode)
    {
        ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Throws on the UI thread, where nothing catches it, so the app crashes. True
                // gives an IllegalArgumentException and false gives a NullPointerException.
                if( mode )
                    throw new IllegalArgumentException("crash command");
                else
                    throw new NullPointerException("crash command");
            }
        });
    }

    public static void makeAnr(boolean mode)
    {
        if( mode )
        {
            // Two threads take the same pair of locks in opposite order to deadlock the UI thread
            final Object lock1 = new Object();
            final Object lock2 = new Object();

            ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The 500 ms head start lets the new thread take lock2 first, so this
                        // thread then blocks on lock2 while it holds lock1.
                        Thread.sleep(500);
                    }
                    catch( InterruptedException ignored )
                    {
                    }

                    synchronized( lock1 )
                    {
                    	synchronized( lock2 ) {
                    		return;
                    	}
                    }
                }
            });
            new Thread()
            {
            	public void run() {
                    synchronized(lock2) {
	                    try {
	                        // After 2000 ms the UI thread already holds lock1, so this wait never
	                        // ends and neither thread can proceed.
	                        Thread.sleep(2000);
	                    }
	                    catch (InterruptedException ignored) {
	                    }

                        synchronized(lock1) {
                            return;
                        }
                    }
            	}
            }.start();
        }
        else
        {
            ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // With false, the UI thread sleeps in an endless loop that only an
                        // interrupt can end.
                        for( ; ; )
                            Thread.sleep(100);
                    }
                    catch( InterruptedException ignored )
                    {
                    }
                }
            });
        }
    }
}
