/*
 * Routes log messages to android.util.Log under the fixed tag "MidaraAds". I, D and E map to the
 * info, debug and error levels through one private switch.
 */
package com.midara.hads;

import android.util.Log;

/**
 * Thin wrapper that tags every message with "MidaraAds".
 */
class Logger 
{
    public Logger() 
    {
        
    }

    public static enum DebugLevel 
    {
        INFO,
        DEBUG,
        ERROR
    }

    private final static String name = "MidaraAds";

    public static void I(String message) 
    {
        Msg(message, DebugLevel.INFO);
    }

    public static void D(String message) 
    {
        Msg(message, DebugLevel.DEBUG);
    }

    public static void E(String message) 
    {
        Msg(message, DebugLevel.ERROR);
    }

    private static void Msg(String message, DebugLevel level) 
    {
        switch(level)
        {
            case INFO:
                Log.i(name, message);
                break;
            case DEBUG:
                Log.d(name, message);
                break;
            case ERROR:
                Log.e(name, message);
                break;
            // Every enum constant has its own case, so none of the current values reaches this
            // default branch.
            default:
                break;
        }
    }
}
