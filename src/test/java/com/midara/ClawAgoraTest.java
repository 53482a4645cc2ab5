/*
 * Checks ClawAgora's calls into the Agora RtcEngine and the callbacks it sends back to the engine,
 * with a started ClawActivity under Robolectric. The first test walks one session in order:
 * Initialize, role, video settings, join, token renewal, volume, leave and Destroy. It reads each
 * result back from RtcEngine.getInstance(). The second test fires the RTC engine's event handler
 * and video frame observer by hand and checks what Engine records. Engine records are cleared
 * after the activity starts, so only calls made by the tests are counted.
 */
package com.midara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Nornetia.Android.ClawActivity;
import enginestub.Engine;
import io.agora.base.VideoFrame;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.IVideoFrameObserver;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClawAgoraTest {
    private ClawActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Engine.reset();
    }

    @Test
    public void sessionSetsRoleVideoChannelTokenAndVolume() {
        // An empty app id is refused before the valid Initialize.
        assertFalse("an engine needs an app id", ClawAgora.Initialize(""));
        assertTrue(ClawAgora.Initialize("agora-app"));
        RtcEngine engine = RtcEngine.getInstance();

        assertTrue(ClawAgora.SetRole(true));
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.getClientRole());
        assertTrue(ClawAgora.SetRole(false));
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.getClientRole());

        // Each pair is a requested fps and the expected encoder rate. The expected rate is the
        // smallest of 10, 15, 24, 30 and 60 that is not below the request: 25 gives 30, 20 gives
        // 24, 12 gives 15 and 5 gives 10.
        int[][] fpsToRate = {{60, 60}, {30, 30}, {25, 30}, {20, 24}, {12, 15}, {5, 10}};
        for (int[] pair : fpsToRate) {
            assertTrue(ClawAgora.EnableVideo(640, 480, pair[0], 800));
            assertEquals("fps " + pair[0], pair[1], engine.getVideoEncoderConfiguration().frameRate);
        }
        // Width and bitrate come from the last EnableVideo call, 640 and 800.
        assertEquals(640, engine.getVideoEncoderConfiguration().dimensions.width);
        assertEquals(800, engine.getVideoEncoderConfiguration().bitrate);
        assertTrue(engine.isVideoEnabled());

        // Joining must report the channel name and uid to the engine and attach a video frame
        // observer; leaving must detach it.
        assertTrue(ClawAgora.JoinChannel("table-7", 42, "token-1"));
        assertArrayEquals(new Object[] {"table-7", 42}, Engine.last("OnJoinChannel"));
        assertTrue(engine.getVideoFrameObserver() != null);
        assertTrue(ClawAgora.RenewToken("token-2"));
        assertEquals("token-2", engine.getToken());
        assertTrue(ClawAgora.SetAudioVolume(150));
        assertEquals(150, engine.getPlaybackSignalVolume());
        // A negative volume is refused, while 150 is accepted and applied.
        assertFalse(ClawAgora.SetAudioVolume(-1));
        assertTrue(ClawAgora.LeaveChannel());
        assertTrue(Engine.last("OnLeaveChannel") != null);
        assertNull(engine.getVideoFrameObserver());
        ClawAgora.Destroy();
        // After Destroy no RtcEngine instance remains.
        assertNull(RtcEngine.getInstance());
    }

    @Test
    public void remoteUsersTokensAndFramesReachTheEngineWithTheSendersUid() {
        ClawAgora.Initialize("agora-app");
        RtcEngine engine = RtcEngine.getInstance();
        IRtcEngineEventHandler handler = engine.getEventHandler();
        // Joining and leaving of uid 7 each reach the engine with that uid.
        handler.onUserJoined(7, 0);
        handler.onUserOffline(7, 0);
        // A token about to expire is reported as true and a token request as false, in that order.
        handler.onTokenPrivilegeWillExpire("token-1");
        handler.onRequestToken();
        assertArrayEquals(new Object[] {7}, Engine.last("OnRemoteUserJoin"));
        assertArrayEquals(new Object[] {7}, Engine.last("OnRemoteUserLeave"));
        assertEquals(Arrays.asList(true, false), Arrays.asList(Engine.calls("OnTokenExpired").get(0)[0], Engine.calls("OnTokenExpired").get(1)[0]));

        ClawAgora.JoinChannel("table-7", 42, "token-1");
        IVideoFrameObserver observer = engine.getVideoFrameObserver();
        // Eight bytes make one 2x1 RGBA frame; the local frame must reach the engine with the same
        // bytes and width 2.
        byte[] pixels = {1, 2, 3, 4, 5, 6, 7, 8};
        observer.onCaptureVideoFrame(0, new VideoFrame(new VideoFrame.RgbaBuffer(ByteBuffer.wrap(pixels), 2, 1), 0, 0));
        Object[] local = Engine.last("OnLocalVideoFrame");
        assertArrayEquals(pixels, (byte[]) local[0]);
        assertEquals(2, local[1]);
        // The rendered frame comes from uid 9, which must be the first argument of
        // OnRemoteVideoFrame, ahead of the pixels.
        observer.onRenderVideoFrame("table-7", 9, new VideoFrame(new VideoFrame.RgbaBuffer(ByteBuffer.wrap(pixels), 2, 1), 0, 0));
        Object[] remote = Engine.last("OnRemoteVideoFrame");
        assertEquals("the frame's sender", 9, remote[0]);
        assertArrayEquals(pixels, (byte[]) remote[1]);
        ClawAgora.Destroy();
    }
}
