// Stand-in for the Agora RTC SDK (full-sdk 4.2.6 fits, but its engine is native Android code that cannot load on this JVM), see rtc2/RtcEngine.
package io.agora.rtc2.video;

public class VideoEncoderConfiguration {
    public enum FRAME_RATE {
        FRAME_RATE_FPS_1(1), FRAME_RATE_FPS_7(7), FRAME_RATE_FPS_10(10), FRAME_RATE_FPS_15(15),
        FRAME_RATE_FPS_24(24), FRAME_RATE_FPS_30(30), FRAME_RATE_FPS_60(60);

        private final int value;

        FRAME_RATE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class VideoDimensions {
        public int width = 640;
        public int height = 360;
    }

    public VideoDimensions dimensions = new VideoDimensions();
    public int frameRate = FRAME_RATE.FRAME_RATE_FPS_15.getValue();
    public int bitrate;
}
