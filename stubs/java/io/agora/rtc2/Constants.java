// Stand-in for the Agora RTC SDK (full-sdk 4.2.6 fits, but its engine is native Android code that cannot load on this JVM), see rtc2/RtcEngine.
package io.agora.rtc2;

public class Constants {
    public static final int ERR_OK = 0;
    public static final int ERR_INVALID_ARGUMENT = 2;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;
}
