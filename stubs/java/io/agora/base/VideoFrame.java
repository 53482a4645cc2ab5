// Stand-in for the Agora RTC SDK (full-sdk 4.2.6 fits, but its engine is native Android code that cannot load on this JVM), see rtc2/RtcEngine.
package io.agora.base;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    public static class RgbaBuffer implements Buffer {
        private final ByteBuffer data;
        private final int width;
        private final int height;

        public RgbaBuffer(ByteBuffer data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public ByteBuffer getData() {
            return data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final Buffer buffer;

    /**
     * This stub drops the rotation and timestamp; Agora's frame keeps them behind getters.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
