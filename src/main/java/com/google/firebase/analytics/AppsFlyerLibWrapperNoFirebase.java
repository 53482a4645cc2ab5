/*
 * Forwards each wrapper call to the AppsFlyerLib singleton, which getAppsFlyerLib fetches afresh
 * on every call. The wrapper itself is reached as a lazily created singleton. setCurrencyCode also
 * stores the code in a public field before forwarding it.
 */
package com.google.firebase.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/** Wrapper for {@link AppsFlyerLib}. */
public class AppsFlyerLibWrapperNoFirebase
    implements AppsFlyerLibWrapperInterface {
  public String currencyCode;
  public static AppsFlyerLibWrapperNoFirebase instance;

  /**
   * The unlocked check skips locking once an instance exists. The second check inside the lock
   * stops two threads that both saw null from creating two instances.
   */
  public static AppsFlyerLibWrapperNoFirebase getInstance() {
    if (instance == null) {
      synchronized (AppsFlyerLibWrapperNoFirebase.class) {
        if (instance == null) {
          instance = new AppsFlyerLibWrapperNoFirebase();
        }
      }
    }
    return instance;
  }

  /**
   * @param customerUserID should be a string value representing a unique identifier of the user
   *     within the customer's system
   */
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
    // Only the field write is guarded by the instance lock; the call to AppsFlyerLib runs outside
    // it.
    synchronized (this) {
      this.currencyCode = currencyCode;
    }
    getAppsFlyerLib().setCurrencyCode(currencyCode);
  }

  @Override
  public void logEvent(
      Context context, String eventName, Map<String, Object> eventValues) {
    getAppsFlyerLib().logEvent(context, eventName, eventValues);
  }

  /**
   * Every forwarding method goes through this accessor rather than calling
   * AppsFlyerLib.getInstance directly.
   */
  public AppsFlyerLib getAppsFlyerLib() {
    return AppsFlyerLib.getInstance();
  }
}
