// Stand-in for Meta Audience Network's AdSettings (not served), an ad service: keeps the data
// processing options it is given.
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions;
    private static int country;
    private static int state;

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        AdSettings.country = country;
        AdSettings.state = state;
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions;
    }

    public static int getDataProcessingOptionsCountry() {
        return country;
    }

    public static int getDataProcessingOptionsState() {
        return state;
    }
}
