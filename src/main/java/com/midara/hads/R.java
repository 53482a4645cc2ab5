package com.midara.hads;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int btn_x = 0x7f080090;
        public static final int ic_launcher_background = 0x7f080139;
        public static final int logo = 0x7f0801ba;
        public static final int video_counter_bg = 0x7f0801f0;

        private drawable() {
        }
    }

    public static final class id {
        public static final int banner_activity_layout = 0x7f0a007e;
        public static final int close_button_image = 0x7f0a00c8;
        public static final int close_button_new = 0x7f0a00c9;
        public static final int midara_banner_img = 0x7f0a0226;
        public static final int midara_video_view = 0x7f0a0227;
        public static final int interstitial = 0x7f0a02b3;
        public static final int loading_indicator = 0x7f0a02d3;
        public static final int logo_img = 0x7f0a02df;
        public static final int video_counter = 0x7f0a0439;
        public static final int video_counter_text = 0x7f0a043a;

        private id() {
        }
    }

    public static final class layout {

        public static final int close_button_new = 0x7f0d0021;
        public static final int midara_banner_activity_new = 0x7f0d0068;
        public static final int midara_video_activity_new = 0x7f0d0069;
        public static final int video_counter = 0x7f0d0149;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_version = 0x7f120021;

        private string() {
        }
    }

    public static final class style {
        public static final int PopupBanner = 0x7f130229;
        public static final int PopupBannerFullscreen = 0x7f13022a;

        private style() {
        }
    }
}
