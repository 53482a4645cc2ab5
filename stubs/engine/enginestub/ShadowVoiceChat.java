// Engine stand-in: the voice and video chat natives (ClawAgora, ClawVideoFrameObserver). Frame bytes
// are copied, since the observer reuses its buffer.
package enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class ShadowVoiceChat {
    @Implements(className = "com.midara.ClawAgora")
    public static class ShadowClawAgora {
        @Implementation
        protected static void OnJoinChannel(String channel, int uid) { Engine.record("OnJoinChannel", channel, uid); }

        @Implementation
        protected static void OnLeaveChannel() { Engine.record("OnLeaveChannel"); }

        @Implementation
        protected static void OnRemoteUserJoin(int uid) { Engine.record("OnRemoteUserJoin", uid); }

        @Implementation
        protected static void OnRemoteUserLeave(int uid) { Engine.record("OnRemoteUserLeave", uid); }

        @Implementation
        protected static void OnTokenExpired(boolean will) { Engine.record("OnTokenExpired", will); }
    }

    @Implements(className = "com.midara.ClawVideoFrameObserver")
    public static class ShadowClawVideoFrameObserver {
        @Implementation
        protected static void OnLocalVideoFrame(byte[] data, int width, int height) { Engine.record("OnLocalVideoFrame", data.clone(), width, height); }

        @Implementation
        protected static void OnRemoteVideoFrame(int uid, byte[] data, int width, int height) { Engine.record("OnRemoteVideoFrame", uid, data.clone(), width, height); }
    }
}
