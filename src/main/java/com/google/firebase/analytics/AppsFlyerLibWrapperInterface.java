package com.google.firebase.analytics;

import android.content.Context;

import java.util.Map;

/** Interface for the AppsFlyerLib wrapper. */
public interface AppsFlyerLibWrapperInterface {

  /**
   * @param customerUserID should be a string
   */
  void setCustomerUserId(String customerUserID);

  /**
   * Starts the tracking SDK with the given developer key.
   */
  void start(Context context, String devKey);

  /**
   * Sets the currency used for revenue in later events.
   */
  void setCurrencyCode(String currencyCode);

  /**
   * Sends one named event with its parameter values.
   */
  void logEvent(
      Context context,
      String eventName,
      Map<String, Object> eventValues);
}
