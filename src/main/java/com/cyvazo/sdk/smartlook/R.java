package com.cyvazo.sdk.smartlook;

public final class R {

    public static final class drawable {

        public static final int smartlook_ic_switch = 0x7f0801f0;
        public static final int smartlook_ic_surface_view = 0x7f0801ef;
        public static final int smartlook_ic_video_view = 0x7f0801f4;
        public static final int smartlook_ic_chip_group = 0x7f0801e3;
        public static final int smartlook_ic_texture_view = 0x7f0801f2;
        public static final int smartlook_ic_calendar_view = 0x7f0801e1;
        public static final int smartlook_ic_progress_bar_determinate = 0x7f0801e8;
        public static final int smartlook_ic_rating_bar = 0x7f0801eb;
        public static final int smartlook_ic_button = 0x7f0801e0;
        public static final int smartlook_ic_ad_view = 0x7f0801df;
        public static final int smartlook_ic_progress_bar_indeterminate = 0x7f0801e9;
        public static final int smartlook_ic_image_button = 0x7f0801e5;
        public static final int smartlook_ic_map_view = 0x7f0801e7;
        public static final int smartlook_ic_webview = 0x7f0801f5;
        public static final int smartlook_ic_image_view = 0x7f0801e6;
        public static final int smartlook_ic_chip = 0x7f0801e2;
        public static final int smartlook_ic_text_view = 0x7f0801f1;
        public static final int smartlook_ic_fab = 0x7f0801e4;
        public static final int smartlook_ic_spinner = 0x7f0801ee;
        public static final int smartlook_ic_radio_button = 0x7f0801ea;
        public static final int smartlook_ic_search_view = 0x7f0801ec;
        public static final int smartlook_ic_seek_bar = 0x7f0801ed;
        public static final int smartlook_ic_toggle_button = 0x7f0801f3;
    }

    public static final class id {

        public static final int smartlook_whitelisted_view = 0x7f0a01c7;
        public static final int smartlook_custom_controller_name = 0x7f0a01c5;
        public static final int smartlook_custom_name = 0x7f0a01c6;
        public static final int smartlook_blacklisted_view = 0x7f0a01c4;
    }
}
