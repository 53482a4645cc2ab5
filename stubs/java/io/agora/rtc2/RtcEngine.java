// Stand-in for the Agora RTC SDK (full-sdk 4.2.6 fits, but its engine is native Android code that
// cannot load on this JVM): a plain engine that keeps the role, encoder configuration, video state,
// frame observer, channel, token and volume, and calls the handler back when joining and leaving a
// channel. It carries no media; the remote side's events come through getEventHandler().
package io.agora.rtc2;

import android.content.Context;
import io.agora.rtc2.video.IVideoFrameObserver;
import io.agora.rtc2.video.VideoEncoderConfiguration;

public class RtcEngine {
    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;
    private int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private VideoEncoderConfiguration videoEncoderConfiguration;
    private boolean videoEnabled;
    private IVideoFrameObserver videoFrameObserver;
    private String channel;
    private String token;
    private int playbackSignalVolume = 100;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("Invalid app id");
        instance = new RtcEngine(handler);
        return instance;
    }

    public static synchronized RtcEngine getInstance() {
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public IRtcEngineEventHandler getEventHandler() {
        return handler;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return Constants.ERR_OK;
    }

    public int getClientRole() {
        return clientRole;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        videoEncoderConfiguration = configuration;
        return Constants.ERR_OK;
    }

    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return videoEncoderConfiguration;
    }

    public int enableVideo() {
        videoEnabled = true;
        return Constants.ERR_OK;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public int registerVideoFrameObserver(IVideoFrameObserver observer) {
        videoFrameObserver = observer;
        return Constants.ERR_OK;
    }

    public IVideoFrameObserver getVideoFrameObserver() {
        return videoFrameObserver;
    }

    public int joinChannel(String token, String channel, String optionalInfo, int uid) {
        if (channel == null || channel.isEmpty()) return -Constants.ERR_INVALID_ARGUMENT;
        this.token = token;
        this.channel = channel;
        // Agora's engine returns from joinChannel at once and reports the join later on its
        // callback thread; this stub calls onJoinChannelSuccess synchronously, with elapsed 0,
        // before returning.
        handler.onJoinChannelSuccess(channel, uid, 0);
        return Constants.ERR_OK;
    }

    public String getChannel() {
        return channel;
    }

    public int leaveChannel() {
        channel = null;
        // As with joining, Agora reports onLeaveChannel asynchronously; here it runs before
        // leaveChannel returns, and the stats object carries no values.
        handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return Constants.ERR_OK;
    }

    public int renewToken(String token) {
        this.token = token;
        return Constants.ERR_OK;
    }

    public String getToken() {
        return token;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        if (volume < 0 || volume > 400) return -Constants.ERR_INVALID_ARGUMENT;
        playbackSignalVolume = volume;
        return Constants.ERR_OK;
    }

    public int getPlaybackSignalVolume() {
        return playbackSignalVolume;
    }
}
