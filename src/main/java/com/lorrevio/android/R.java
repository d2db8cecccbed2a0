package com.lorrevio.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_badge = 0x7f020000;
        public static int bg_card = 0x7f020001;
        public static int bg_header_panel = 0x7f020002;
        public static int bg_input = 0x7f020003;
        public static int bg_mode_selected = 0x7f020004;
        public static int bg_mode_unselected = 0x7f020005;
        public static int bg_outline_button = 0x7f020006;
        public static int bg_panel = 0x7f020007;
        public static int bg_preview_frame = 0x7f020008;
        public static int bg_primary_button = 0x7f020009;

        private drawable() {}
    }

    public static final class id {
        public static int button_device_panel = 0x7f030000;
        public static int button_firmware = 0x7f030001;
        public static int button_load_replay = 0x7f030002;
        public static int button_mode_live = 0x7f030003;
        public static int button_mode_playback = 0x7f030004;
        public static int button_open_usb = 0x7f030005;
        public static int button_pick_recording_dir = 0x7f030006;
        public static int button_playback_head = 0x7f030007;
        public static int button_playback_next = 0x7f030008;
        public static int button_playback_play = 0x7f030009;
        public static int button_playback_prev = 0x7f03000a;
        public static int button_playback_tail = 0x7f03000b;
        public static int button_record = 0x7f03000c;
        public static int button_scan_usb = 0x7f03000d;
        public static int button_start_stream = 0x7f03000e;
        public static int button_stop_stream = 0x7f03000f;
        public static int button_theme = 0x7f030010;
        public static int device_dock = 0x7f030011;
        public static int device_panel_host = 0x7f030012;
        public static int footer_live = 0x7f030013;
        public static int footer_playback = 0x7f030014;
        public static int header_bar = 0x7f030015;
        public static int list_scanned_devices_land = 0x7f030016;
        public static int live_device_section = 0x7f030017;
        public static int live_overlay_card = 0x7f030018;
        public static int live_settings_section = 0x7f030019;
        public static int log_scroll_view = 0x7f03001a;
        public static int panel_scrim = 0x7f03001b;
        public static int playback_file_section = 0x7f03001c;
        public static int playback_placeholder = 0x7f03001d;
        public static int playback_settings_section = 0x7f03001e;
        public static int playback_timeline = 0x7f03001f;
        public static int preview_view = 0x7f030020;
        public static int rb_etf_stc_cut = 0x7f030021;
        public static int rb_etf_stc_keep = 0x7f030022;
        public static int rb_etf_trail = 0x7f030023;
        public static int recording_settings_section = 0x7f030024;
        public static int rg_etf_type = 0x7f030025;
        public static int root_surface = 0x7f030026;
        public static int seek_accumulation = 0x7f030027;
        public static int seek_bias_diff = 0x7f030028;
        public static int seek_bias_diff_off = 0x7f030029;
        public static int seek_bias_diff_on = 0x7f03002a;
        public static int seek_bias_fo = 0x7f03002b;
        public static int seek_bias_hpf = 0x7f03002c;
        public static int seek_bias_refr = 0x7f03002d;
        public static int seek_erc_rate = 0x7f03002e;
        public static int seek_etf_threshold = 0x7f03002f;
        public static int seek_playback_accumulation = 0x7f030030;
        public static int seek_playback_speed = 0x7f030031;
        public static int seek_render_interval = 0x7f030032;
        public static int sensor_params_section = 0x7f030033;
        public static int settings_panel_host = 0x7f030034;
        public static int switch_decay = 0x7f030035;
        public static int switch_erc_enable = 0x7f030036;
        public static int switch_etf_enable = 0x7f030037;
        public static int switch_playback_loop = 0x7f030038;
        public static int switch_playback_overlay = 0x7f030039;
        public static int text_accumulation_value = 0x7f03003a;
        public static int text_bias_diff_off_value = 0x7f03003b;
        public static int text_bias_diff_on_value = 0x7f03003c;
        public static int text_bias_diff_value = 0x7f03003d;
        public static int text_bias_fo_value = 0x7f03003e;
        public static int text_bias_hpf_value = 0x7f03003f;
        public static int text_bias_refr_value = 0x7f030040;
        public static int text_display_settings_summary = 0x7f030041;
        public static int text_erc_rate_value = 0x7f030042;
        public static int text_etf_threshold_value = 0x7f030043;
        public static int text_header_state = 0x7f030044;
        public static int text_last_recording_path = 0x7f030045;
        public static int text_live_device_info = 0x7f030046;
        public static int text_live_device_summary = 0x7f030047;
        public static int text_live_param_summary = 0x7f030048;
        public static int text_log = 0x7f030049;
        public static int text_overlay_summary = 0x7f03004a;
        public static int text_playback_accumulation_value = 0x7f03004b;
        public static int text_playback_file_summary = 0x7f03004c;
        public static int text_playback_hint = 0x7f03004d;
        public static int text_playback_speed_value = 0x7f03004e;
        public static int text_playback_status_summary = 0x7f03004f;
        public static int text_record_state = 0x7f030050;
        public static int text_record_timer = 0x7f030051;
        public static int text_recording_path_display = 0x7f030052;
        public static int text_render_interval_value = 0x7f030053;
        public static int text_scan_hint_land = 0x7f030054;
        public static int text_screen_subtitle = 0x7f030055;
        public static int text_sensor_param_status = 0x7f030056;
        public static int text_status_detail = 0x7f030057;
        public static int text_stream_state = 0x7f030058;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f040000;

        private layout() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f070000;

        private xml() {}
    }

    public static final class color {
        public static int accent_amber = 0x7f010000;
        public static int accent_blue = 0x7f010001;
        public static int accent_blue_dark = 0x7f010002;
        public static int accent_green = 0x7f010003;
        public static int accent_red = 0x7f010004;
        public static int bg_app = 0x7f010005;
        public static int bg_card = 0x7f010006;
        public static int bg_header = 0x7f010007;
        public static int bg_panel = 0x7f010008;
        public static int bg_preview = 0x7f010009;
        public static int border_soft = 0x7f01000a;
        public static int border_strong = 0x7f01000b;
        public static int mode_inactive = 0x7f01000c;
        public static int text_muted = 0x7f01000d;
        public static int text_primary = 0x7f01000e;
        public static int text_secondary = 0x7f01000f;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {}
    }
}
