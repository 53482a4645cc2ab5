package com.google.firebase.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Wrapper for {@link AppsFlyerLib} used when a Firebase app runs: it does what the NoFirebase
 * wrapper does, and also hands each event, with the currency kept, to Google Analytics through the
 * AppsFlyer adapter.
 */
public class AppsFlyerLibWrapper extends AppsFlyerLibWrapperNoFirebase {
  public static AppsFlyerLibWrapper instance;

  public static AppsFlyerLibWrapper getInstance() {
    if (instance == null) {
      synchronized (AppsFlyerLibWrapper.class) {
        if (instance == null) {
          instance = new AppsFlyerLibWrapper();
        }
      }
    }
    return instance;
  }

  @Override
  public void logEvent(
      Context context, String eventName, Map<String, Object> eventValues) {
    // The AppsFlyer event is logged first, then the same event goes to Google Analytics.
    super.logEvent(context, eventName, eventValues);
    String currency;
    synchronized (this) {
      // Only the read is locked; the adapter call below runs without holding this lock.
      currency = currencyCode;
    }
    AppsFlyerGoogleAnalyticsAdapterProvider.getGoogleAnalyticsAdapter()
        .logEvent(context, eventName, eventValues, currency);
  }
}
