package com.google.firebase.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Wrapper for {@link AppsFlyerLib} used when a Firebase app runs: besides AppsFlyer, each event
 * also goes to Google Analytics through the AppsFlyer adapter, with the currency kept here.
 */
public class AppsFlyerLibWrapper
    implements AppsFlyerLibWrapperInterface {
  public String currencyCode;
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
  public void setCustomerUserId(String customerUserID) {
    getAppsFlyerLib().setCustomerUserId(customerUserID);
  }

  @Override
  public void start(Context context, String devKey) {
    getAppsFlyerLib().start(context, devKey);
  }

  @Override
  public void setCurrencyCode(String currencyCode) {
    synchronized (this) {
      this.currencyCode = currencyCode;
    }
    getAppsFlyerLib().setCurrencyCode(currencyCode);
  }

  @Override
  public void logEvent(
      Context context, String eventName, Map<String, Object> eventValues) {
    getAppsFlyerLib().logEvent(context, eventName, eventValues);
    String currency;
    synchronized (this) {
      currency = currencyCode;
    }
    AppsFlyerGoogleAnalyticsAdapterProvider.getGoogleAnalyticsAdapter()
        .logEvent(context, eventName, eventValues, currency);
  }

  public AppsFlyerLib getAppsFlyerLib() {
    return AppsFlyerLib.getInstance();
  }
}
