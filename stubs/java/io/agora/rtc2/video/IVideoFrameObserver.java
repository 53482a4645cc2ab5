// Stand-in for the Agora RTC SDK (full-sdk 4.2.6 fits, but its engine is native Android code that cannot load on this JVM), see rtc2/RtcEngine.
package io.agora.rtc2.video;

import io.agora.base.VideoFrame;

public interface IVideoFrameObserver {
    boolean onCaptureVideoFrame(int sourceType, VideoFrame videoFrame);

    boolean onPreEncodeVideoFrame(int sourceType, VideoFrame videoFrame);

    boolean onMediaPlayerVideoFrame(VideoFrame videoFrame, int mediaPlayerId);

    boolean onRenderVideoFrame(String channelId, int uid, VideoFrame videoFrame);

    int getVideoFrameProcessMode();

    int getVideoFormatPreference();

    boolean getRotationApplied();

    boolean getMirrorApplied();

    int getObservedFramePosition();
}
