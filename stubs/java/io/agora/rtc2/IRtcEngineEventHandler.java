// Stand-in for the Agora RTC SDK (full-sdk 4.2.6 fits, but its engine is native Android code that cannot load on this JVM), see rtc2/RtcEngine.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}

    public void onLeaveChannel(RtcStats stats) {}

    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onRequestToken() {}

    public void onTokenPrivilegeWillExpire(String token) {}

    public void onError(int errorCode) {}
}
