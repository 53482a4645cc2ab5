/*
 * Single Firebase messaging entry point. It hands each data push to one SDK handler and passes new
 * tokens to all of them. Routing follows a fixed order: the "hg" key wins, then origin
 * "helpshift", then Intercom's own check, and everything else goes to Braze. Messages with an
 * empty data map are ignored.
 */
package com.midara.casino;

import android.os.Handler;
import android.os.Looper;

import com.norlania.appsflyer.AppsflyerMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.braze.BrazeFcmListenerService;
import com.midara.helpshift.HelpshiftFcmListenerService;
import com.midara.intercomsdk.IntercomSDKFcmListenerService;
import com.midara.pushNotification.MidaraFcmListenerService;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

public class MasterFcmListenerService extends FirebaseMessagingService {
    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();

            String hgCampainName = data.get("origin");
            String midaraPush = data.get("hg");
            // Checked first, so a payload that carries "hg" goes to the Midara handler even if it
            // also matches Helpshift or Intercom.
            if( midaraPush != null )
            {
                MidaraFcmListenerService.OnMessageReceived(remoteMessage, this.getApplicationContext());
            }
            else if (hgCampainName != null && hgCampainName.equals("helpshift")) {
                HelpshiftFcmListenerService.handleMessageReceived(remoteMessage, this.getApplicationContext(), this.getApplication());
            }
            else if (intercomPushClient.isIntercomPush(data)) {
                IntercomSDKFcmListenerService.handleMessageReceived(remoteMessage, this.getApplication());
            }
            else {
                BrazeFcmListenerService.handleMessageReceived(remoteMessage, this.getApplicationContext());
            }
        }
    }

    @Override
    public void onNewToken(final String token) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Posted to the main looper, so the five token handlers run in this order on the main
        // thread rather than on the calling thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AppsflyerMessagingService.handleTokenRefresh(token, getApplicationContext());
                BrazeFcmListenerService.handleTokenRefresh(token, getApplicationContext());
                HelpshiftFcmListenerService.handleNewTokenReceived(token);
                MidaraFcmListenerService.handleTokenRefresh(token);
                IntercomSDKFcmListenerService.handleTokenRefresh(token);
            }
        });
    }
}
