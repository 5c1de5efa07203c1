package com.talvora.displaystudio;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;

        private color() {}
    }

    public static final class drawable {
        public static int app_logo = 0x7f07004f;
        public static int ic_control_display = 0x7f07005e;
        public static int ic_control_window = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int ic_launcher_monochrome = 0x7f070061;
        public static int ic_tab_apps = 0x7f070062;
        public static int ic_tab_control = 0x7f070063;
        public static int ic_tab_uia = 0x7f070064;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int abi_arch = 0x7f0d001b;
        public static int about_title = 0x7f0d001c;
        public static int android_version = 0x7f0d001d;
        public static int anonymous_stats_desc = 0x7f0d001f;
        public static int anonymous_stats_title = 0x7f0d0020;
        public static int app_name = 0x7f0d0021;
        public static int app_title = 0x7f0d0022;
        public static int auto_rotate_desc = 0x7f0d0023;
        public static int auto_rotate_title = 0x7f0d0024;
        public static int avg_delay = 0x7f0d0025;
        public static int avg_latency = 0x7f0d0026;
        public static int bitrate = 0x7f0d0027;
        public static int btn_exit = 0x7f0d0028;
        public static int btn_update_now = 0x7f0d0029;
        public static int build_expired_message = 0x7f0d002a;
        public static int build_expired_title = 0x7f0d002b;
        public static int channel_usb = 0x7f0d0033;
        public static int channel_usb_aoa = 0x7f0d0034;
        public static int channel_wifi = 0x7f0d0035;
        public static int channel_wifi_lan = 0x7f0d0036;
        public static int check_update_desc = 0x7f0d0037;
        public static int check_update_title = 0x7f0d0038;
        public static int codec_card_title = 0x7f0d003b;
        public static int codec_collapse = 0x7f0d003c;
        public static int codec_detecting = 0x7f0d003d;
        public static int codec_expand = 0x7f0d003e;
        public static int codec_general_support = 0x7f0d003f;
        public static int control_section_display = 0x7f0d0040;
        public static int control_section_window = 0x7f0d0041;
        public static int cpu = 0x7f0d0042;
        public static int cpu_load = 0x7f0d0043;
        public static int dark_mode_desc = 0x7f0d0044;
        public static int dark_mode_title = 0x7f0d0045;
        public static int decode_core = 0x7f0d0046;
        public static int delay = 0x7f0d0049;
        public static int device_model = 0x7f0d004a;
        public static int dialog_close = 0x7f0d004b;
        public static int discovered_host_item = 0x7f0d004c;
        public static int driver_prompt_prefix = 0x7f0d004d;
        public static int driver_prompt_title = 0x7f0d004e;
        public static int establishing_link = 0x7f0d0050;
        public static int feedback_error = 0x7f0d0051;
        public static int feedback_preparing = 0x7f0d0052;
        public static int feedback_subtitle = 0x7f0d0053;
        public static int feedback_title = 0x7f0d0054;
        public static int fps = 0x7f0d0055;
        public static int frame_info_title = 0x7f0d0056;
        public static int gpu = 0x7f0d0057;
        public static int gpu_load = 0x7f0d0058;
        public static int hardware_id = 0x7f0d0059;
        public static int host_ip_auto = 0x7f0d005a;
        public static int host_ip_auto_desc = 0x7f0d005b;
        public static int host_ip_connect = 0x7f0d005c;
        public static int host_ip_desc = 0x7f0d005d;
        public static int host_ip_dialog_title = 0x7f0d005e;
        public static int host_ip_discovered_section = 0x7f0d005f;
        public static int host_ip_input_label = 0x7f0d0060;
        public static int host_ip_manual_section = 0x7f0d0061;
        public static int host_ip_no_hosts = 0x7f0d0062;
        public static int host_ip_port_label = 0x7f0d0063;
        public static int host_ip_title = 0x7f0d0064;
        public static int host_ip_usb_hint = 0x7f0d0065;
        public static int language_desc = 0x7f0d0068;
        public static int language_system = 0x7f0d0069;
        public static int language_title = 0x7f0d006a;
        public static int license_confirm_button = 0x7f0d006b;
        public static int license_dialog_title = 0x7f0d006c;
        public static int license_sec1_content = 0x7f0d006d;
        public static int license_sec1_title = 0x7f0d006e;
        public static int license_sec2_content = 0x7f0d006f;
        public static int license_sec2_title = 0x7f0d0070;
        public static int license_sec3_content = 0x7f0d0071;
        public static int license_sec3_title = 0x7f0d0072;
        public static int mic_forwarding_desc = 0x7f0d00ac;
        public static int mic_forwarding_title = 0x7f0d00ad;
        public static int mic_permission_required = 0x7f0d00ae;
        public static int mic_status_muted = 0x7f0d00af;
        public static int mic_status_streaming = 0x7f0d00b0;
        public static int open_source_summary = 0x7f0d00b3;
        public static int open_source_title = 0x7f0d00b4;
        public static int physical_latency = 0x7f0d00b5;
        public static int protocol = 0x7f0d00b6;
        public static int resolution = 0x7f0d00b9;
        public static int scale_mode_fit_height = 0x7f0d00ba;
        public static int scale_mode_fit_width = 0x7f0d00bb;
        public static int scale_mode_original = 0x7f0d00bc;
        public static int scale_mode_short_fit_height = 0x7f0d00bd;
        public static int scale_mode_short_fit_width = 0x7f0d00be;
        public static int scale_mode_short_original = 0x7f0d00bf;
        public static int settings_group_audio = 0x7f0d00c2;
        public static int settings_group_display = 0x7f0d00c3;
        public static int settings_group_host = 0x7f0d00c4;
        public static int settings_group_language = 0x7f0d00c5;
        public static int settings_group_privacy = 0x7f0d00c6;
        public static int sleep_timeout_1min = 0x7f0d00c7;
        public static int sleep_timeout_2min = 0x7f0d00c8;
        public static int sleep_timeout_30s = 0x7f0d00c9;
        public static int sleep_timeout_desc = 0x7f0d00ca;
        public static int sleep_timeout_never = 0x7f0d00cb;
        public static int sleep_timeout_title = 0x7f0d00cc;
        public static int status_already_latest = 0x7f0d00d0;
        public static int status_bar_desc = 0x7f0d00d1;
        public static int status_bar_title = 0x7f0d00d3;
        public static int status_checking_update = 0x7f0d00d4;
        public static int status_connecting = 0x7f0d00d5;
        public static int status_downloading_update = 0x7f0d00d6;
        public static int status_paused = 0x7f0d00d7;
        public static int status_ready_to_install = 0x7f0d00d8;
        public static int status_standby = 0x7f0d00d9;
        public static int status_streaming = 0x7f0d00da;
        public static int tab_control = 0x7f0d00dd;
        public static int tab_settings = 0x7f0d00de;
        public static int tab_stream = 0x7f0d00df;
        public static int total_frames = 0x7f0d00e3;
        public static int total_frames_unit = 0x7f0d00e4;
        public static int update_badge = 0x7f0d00e5;
        public static int update_checking = 0x7f0d00e6;
        public static int update_confirm = 0x7f0d00e7;
        public static int update_dialog_message = 0x7f0d00e8;
        public static int update_dialog_title = 0x7f0d00e9;
        public static int update_download = 0x7f0d00ea;
        public static int update_failed = 0x7f0d00eb;
        public static int update_file_size = 0x7f0d00ec;
        public static int update_got_it = 0x7f0d00ed;
        public static int update_later = 0x7f0d00ee;
        public static int update_latest_version = 0x7f0d00ef;
        public static int update_release_date = 0x7f0d00f0;
        public static int update_release_notes = 0x7f0d00f1;
        public static int update_title = 0x7f0d00f2;
        public static int update_up_to_date = 0x7f0d00f3;
        public static int waiting_data = 0x7f0d00f4;
        public static int waiting_signal = 0x7f0d00f5;

        private string() {}
    }

    public static final class style {
        public static int Theme_HamziDisplay = 0x7f0e010f;

        private style() {}
    }

    public static final class xml {
        public static int accessory_filter = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int locales_config = 0x7f100002;

        private xml() {}
    }
}
