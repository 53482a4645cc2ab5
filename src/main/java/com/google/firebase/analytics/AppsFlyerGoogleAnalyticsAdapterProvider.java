/*
 * Builds one process-wide GoogleAnalyticsAdapter set up to turn AppsFlyer-style names into Google
 * Analytics names. The static block fills two maps once, when the class is first used. Each map
 * pairs an "af_" event or parameter name with its Analytics name. The lazy getter passes both maps
 * to the adapter builder, along with a fixed list of user property names. It also passes the "af"
 * SDK name, the "af_" sanitized-name prefix and placeholder names for empty events, parameters and
 * user properties. Because the static block runs before any static method, the maps are full
 * before the first adapter is built.
 */
package com.google.firebase.analytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Provider for an AppsFlyer {@link GoogleAnalyticsAdapter} instance. */
public class AppsFlyerGoogleAnalyticsAdapterProvider {

  /** Google Analytics adapter instance for AppsFlyer data. */
  public static GoogleAnalyticsAdapter adapter;

  /**
   * Keys are AppsFlyer event names and values are the Analytics event names they become, e.g.
   * "af_purchase" becomes "purchase" and "af_content_view" becomes "view_item".
   */
  public static final Map<String, String> EVENT_MAP = new HashMap<>();

  /**
   * Several keys share a value, e.g. both "af_date_a" and "af_event_start" become "start_date", so
   * this map cannot be inverted back to a single AppsFlyer name.
   */
  public static final Map<String, String> PARAM_MAP = new HashMap<>();

  /**
   * Fixed-size list from Arrays.asList, handed to the builder as the blacklisted user property
   * names.
   */
  public static final List<String> BLACKLISTED_USER_PROPERTIES =
      Arrays.asList(
          "collectAndroidIdForceByUser",
          "collectFacebookAttrId",
          "collectIMEI",
          "collectIMEIForceByUser",
          "userEmail",
          "userEmails");

  static {
    EVENT_MAP.put("af_level_achieved", "level_up");
    EVENT_MAP.put("af_add_payment_info", "add_payment_info");
    EVENT_MAP.put("af_add_to_cart", "add_to_cart");
    EVENT_MAP.put("af_add_to_wishlist", "add_to_wishlist");
    EVENT_MAP.put("af_tutorial_completion", "tutorial_complete");
    EVENT_MAP.put("af_initiated_checkout", "begin_checkout");
    EVENT_MAP.put("af_purchase", "purchase");
    EVENT_MAP.put("af_search", "search");
    EVENT_MAP.put("af_spent_credits", "spend_virtual_currency");
    EVENT_MAP.put("af_achievement_unlocked", "unlock_achievement");
    EVENT_MAP.put("af_content_view", "view_item");
    EVENT_MAP.put("af_share", "share");
    EVENT_MAP.put("af_login", "login");

    PARAM_MAP.put("af_level", "level");
    PARAM_MAP.put("af_score", "score");
    PARAM_MAP.put("af_success", "success");
    PARAM_MAP.put("af_price", "price");
    PARAM_MAP.put("af_content_type", "content_type");
    PARAM_MAP.put("af_content_id", "item_id");
    PARAM_MAP.put("af_currency", "currency");
    PARAM_MAP.put("af_quantity", "quantity");
    PARAM_MAP.put("af_registration_method", "method");
    PARAM_MAP.put("af_search_string", "search_term");
    PARAM_MAP.put("af_date_a", "start_date");
    PARAM_MAP.put("af_date_b", "end_date");
    PARAM_MAP.put("af_destination_a", "origin");
    PARAM_MAP.put("af_destination_b", "destination");
    PARAM_MAP.put("af_event_start", "start_date");
    PARAM_MAP.put("af_event_end", "end_date");
    PARAM_MAP.put("af_revenue", "value");
  }

  /** Returns the shared {@link GoogleAnalyticsAdapter} instance, creating it on first use. */
  public static GoogleAnalyticsAdapter getGoogleAnalyticsAdapter() {
    // Locking on the class object makes the null check and the creation one atomic step, so
    // concurrent first callers all receive the same instance.
    synchronized (AppsFlyerGoogleAnalyticsAdapterProvider.class) {
      if (adapter == null) {
        adapter =
            new GoogleAnalyticsAdapter.Builder()
                .setWrappedSdkName("af")
                .setSanitizedNamePrefix("af_")
                .setEmptyEventName("af_unnamed_event")
                .setEmptyParamName("af_unnamed_parameter")
                .setEmptyUserPropertyName("af_unnamed_user_property")
                .setEventNameMap(EVENT_MAP)
                .setParamNameMap(PARAM_MAP)
                .setBlacklistedUserPropertyNames(BLACKLISTED_USER_PROPERTIES)
                .build();
      }
    }
    // The field is read after the lock is released; within this class it is assigned only once,
    // inside the lock.
    return adapter;
  }
}
