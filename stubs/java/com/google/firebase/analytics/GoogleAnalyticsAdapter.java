// Stand-in for Google's GoogleAnalyticsAdapter (not in the served libraries): turns another SDK's
// events into Google Analytics events. Names are renamed by the maps it was built with, made valid
// (letters, digits and underscores, starting with a letter, at most 40 characters) with the prefix it
// was given, or replaced by the empty-name placeholders; blacklisted user properties are dropped; the
// result is logged to FirebaseAnalytics.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsAdapter {
    private static final int MAX_NAME_LENGTH = 40;

    private final String prefix;
    private final String emptyEventName;
    private final String emptyParamName;
    private final Map<String, String> eventNames;
    private final Map<String, String> paramNames;
    private final List<String> blacklistedUserProperties;

    private GoogleAnalyticsAdapter(Builder builder) {
        prefix = builder.prefix;
        emptyEventName = builder.emptyEventName;
        emptyParamName = builder.emptyParamName;
        eventNames = builder.eventNames;
        paramNames = builder.paramNames;
        blacklistedUserProperties = builder.blacklistedUserProperties;
    }

    private String name(String name, Map<String, String> renames, String empty) {
        if (name == null || name.isEmpty()) return empty;
        String mapped = renames.containsKey(name) ? renames.get(name) : name;
        String valid = mapped.replaceAll("[^A-Za-z0-9_]", "_");
        if (!Character.isLetter(valid.charAt(0)) || valid.startsWith("firebase_") || valid.startsWith("google_") || valid.startsWith("ga_"))
            valid = prefix + valid;
        return valid.length() > MAX_NAME_LENGTH ? valid.substring(0, MAX_NAME_LENGTH) : valid;
    }

    /** Logs the event under its Google Analytics name; a revenue value carries the currency. */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, String currencyCode) {
        Bundle params = new Bundle();
        if (eventValues != null) {
            for (Map.Entry<String, Object> entry : eventValues.entrySet()) {
                if (blacklistedUserProperties.contains(entry.getKey()) || entry.getValue() == null) continue;
                String key = name(entry.getKey(), paramNames, emptyParamName);
                Object value = entry.getValue();
                if (value instanceof Float || value instanceof Double) params.putDouble(key, ((Number) value).doubleValue());
                else if (value instanceof Number) params.putLong(key, ((Number) value).longValue());
                else params.putString(key, value.toString());
            }
        }
        if (params.containsKey(FirebaseAnalytics.Param.VALUE) && !params.containsKey(FirebaseAnalytics.Param.CURRENCY) && currencyCode != null)
            params.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
        FirebaseAnalytics.getInstance(context).logEvent(name(eventName, eventNames, emptyEventName), params);
    }

    public static class Builder {
        private String prefix = "";
        private String emptyEventName;
        private String emptyParamName;
        private Map<String, String> eventNames;
        private Map<String, String> paramNames;
        private List<String> blacklistedUserProperties;

        public Builder setWrappedSdkName(String name) {
            return this;
        }

        public Builder setSanitizedNamePrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder setEmptyEventName(String name) {
            emptyEventName = name;
            return this;
        }

        public Builder setEmptyParamName(String name) {
            emptyParamName = name;
            return this;
        }

        public Builder setEmptyUserPropertyName(String name) {
            return this;
        }

        public Builder setEventNameMap(Map<String, String> map) {
            eventNames = map;
            return this;
        }

        public Builder setParamNameMap(Map<String, String> map) {
            paramNames = map;
            return this;
        }

        public Builder setBlacklistedUserPropertyNames(List<String> names) {
            blacklistedUserProperties = names;
            return this;
        }

        public GoogleAnalyticsAdapter build() {
            return new GoogleAnalyticsAdapter(this);
        }
    }
}
