/*
 * Copies RGBA video frames from the engine into a Java byte array and passes them, with width and
 * height, to native code. Captured local frames use one native callback, and rendered remote
 * frames use another that also gets the sender's uid. One array per observer is reused across
 * frames and reallocated only when the frame size changes.
 */
package com.midara;

import io.agora.base.VideoFrame;
import io.agora.rtc2.video.IVideoFrameObserver;

class ClawVideoFrameObserver implements IVideoFrameObserver {
    private final int mUid;
    public ClawVideoFrameObserver(int uid)
    {
        mUid = uid;
    }

    private byte[] buffer = null;
    private int bufferSize = 0;

    /**
     * remaining() is the byte count of the frame data; 640 by 480 RGBA is 1228800 bytes, and the
     * same array is reused while that size holds.
     */
    private void FillBuffer(VideoFrame.RgbaBuffer buff)
    {
        int sz = buff.getData().remaining();
        if (bufferSize != sz)
        {
            bufferSize = sz;
            buffer = new byte[bufferSize];
        }
        buff.getData().get(buffer);
    }

    private static native void OnLocalVideoFrame(byte[] data, int width, int height);
    private static native void OnRemoteVideoFrame(int uid, byte[] data, int width, int height);

    @Override
    public synchronized boolean onCaptureVideoFrame(int sourceType, VideoFrame videoFrame) {
        // The cast throws ClassCastException if the frame buffer is not an RgbaBuffer.
        VideoFrame.RgbaBuffer buffer = (VideoFrame.RgbaBuffer)videoFrame.getBuffer();

        FillBuffer(buffer);
        OnLocalVideoFrame(this.buffer, buffer.getWidth(), buffer.getHeight());

        return true;
    }
    @Override
    public boolean getRotationApplied() {return false;}
    @Override
    public boolean getMirrorApplied() {return false;}
    @Override
    public int getObservedFramePosition() {return 0;}
    @Override
    public int getVideoFrameProcessMode() {return 0;}
    @Override
    public int getVideoFormatPreference() {return 4;}

    @Override
    public boolean onPreEncodeVideoFrame(int sourceType, VideoFrame videoFrame) {return false;}
    @Override
    public boolean onMediaPlayerVideoFrame(VideoFrame videoFrame, int mediaPlayerId) {return false;}

    @Override
    public synchronized boolean onRenderVideoFrame(String channelId, int uid, VideoFrame videoFrame) {
        VideoFrame.RgbaBuffer buffer = (VideoFrame.RgbaBuffer)videoFrame.getBuffer();

        FillBuffer(buffer);
        OnRemoteVideoFrame(uid, this.buffer, buffer.getWidth(), buffer.getHeight());

        return true;
    }
}
