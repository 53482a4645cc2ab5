/*
 * Bridges analytics events to native code. The constructor hands the game id, push mode,
 * sensitive-data flag and user id to native init. logEvent then feeds each field of one event
 * through a typed native push call and finishes with the no-argument native logEvent. The pushes
 * and the final call run under a single lock on the class object, so events logged from several
 * threads or instances never interleave their fields.
 */
package com.midara.analytics;

import java.util.Map;

public class HAController {

    /**
     * Native init runs inside the constructor, so the native library must be loaded before the
     * first instance is made; otherwise an UnsatisfiedLinkError is thrown.
     */
    public HAController(String gameId, String pushMode, boolean sendSensitiveDataFlag, String userId) {
        init(gameId, pushMode, sendSensitiveDataFlag, userId);
    }

    public void logEvent(Map<String, Object> eventData){
        // Locks on the class object rather than this instance, so logging is serialized across all
        // instances of the class.
        synchronized (getClass()) {
            // Other value types, including Double and null, throw before anything is pushed, so
            // no pair is left staged natively without logEvent.
            for (Object value : eventData.values()) {
                if (!(value instanceof Boolean || value instanceof Integer || value instanceof Long
                        || value instanceof Float || value instanceof String)) {
                    throw new UnsupportedOperationException();
                }
            }
            // Fields are pushed in the map's iteration order.
            for (Map.Entry<String, Object> entry: eventData.entrySet()){
                if (entry.getValue() instanceof Boolean) {
                    pushBool(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    pushInt(entry.getKey(), (Integer) entry.getValue());
                } else if (entry.getValue() instanceof Long) {
                    pushLong(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Float) {
                    pushFloat(entry.getKey(), (Float) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    pushString(entry.getKey(), entry.getValue().toString());
                } else {
                    throw new UnsupportedOperationException();
                }
            }
            logEvent();
        }
    }

    private native void init(String gameId, String pushMode, boolean sendSensitiveDataFlag, String userId);
    private native void pushBool(String key, boolean value);
    private native void pushInt(String key, int value);
    private native void pushLong(String key, long value);
    private native void pushFloat(String key, float value);
    private native void pushString(String key, String value);
    private native void logEvent();

    /**
     * Lets the sensitive-data flag change after construction.
     */
    public native void allowSendSensitiveData(boolean sendSensitiveDataFlag);
    public native String getSessionId();
    public native String getUserId();


}
