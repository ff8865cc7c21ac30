package io.github.valvavo.directionassistant;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int icon_background = 0x7f010000;
        public static int status_drift = 0x7f010001;
        public static int status_idle = 0x7f010002;
        public static int status_ok = 0x7f010003;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_notification = 0x7f020001;
    }
    public static final class id {
        private id() {}
        public static int button_set_direction = 0x7f030000;
        public static int button_settings = 0x7f030001;
        public static int button_start = 0x7f030002;
        public static int hint = 0x7f030003;
        public static int last_message = 0x7f030004;
        public static int root = 0x7f030005;
        public static int status_main = 0x7f030006;
        public static int status_sub = 0x7f030007;
        public static int title = 0x7f030008;
        public static int version = 0x7f030009;
        public static int web = 0x7f03000a;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f040000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
    }
    public static final class plurals {
        private plurals() {}
        public static int drift_left_m = 0x7f060000;
        public static int drift_right_m = 0x7f060001;
        public static int hard_drift_left_m = 0x7f060002;
        public static int hard_drift_right_m = 0x7f060003;
        public static int meters_n = 0x7f060004;
        public static int summary_drifts = 0x7f060005;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f070000;
        public static int auto_update = 0x7f070001;
        public static int auto_update_on = 0x7f070002;
        public static int back = 0x7f070003;
        public static int back_on_track = 0x7f070004;
        public static int check_update = 0x7f070005;
        public static int close = 0x7f070006;
        public static int compass_warning = 0x7f070007;
        public static int degrees = 0x7f070008;
        public static int dir_set = 0x7f070009;
        public static int dir_set_speech = 0x7f07000a;
        public static int dir_set_sub = 0x7f07000b;
        public static int doing_good = 0x7f07000c;
        public static int doing_good_title = 0x7f07000d;
        public static int drift_left = 0x7f07000e;
        public static int drift_right = 0x7f07000f;
        public static int file_save_failed = 0x7f070010;
        public static int file_saved = 0x7f070011;
        public static int good_every = 0x7f070012;
        public static int h_left = 0x7f070013;
        public static int h_left_sub = 0x7f070014;
        public static int h_right = 0x7f070015;
        public static int h_right_sub = 0x7f070016;
        public static int hard_drift_left = 0x7f070017;
        public static int hard_drift_right = 0x7f070018;
        public static int hint = 0x7f070019;
        public static int lang_en = 0x7f07001a;
        public static int lang_sk = 0x7f07001b;
        public static int lang_system = 0x7f07001c;
        public static int language = 0x7f07001d;
        public static int later = 0x7f07001e;
        public static int meters_decimal = 0x7f07001f;
        public static int meters_lost = 0x7f070020;
        public static int meters_need_gps = 0x7f070021;
        public static int meters_ready = 0x7f070022;
        public static int meters_wait_gps = 0x7f070023;
        public static int need_location = 0x7f070024;
        public static int no_compass = 0x7f070025;
        public static int notif_channel = 0x7f070026;
        public static int notif_route = 0x7f070027;
        public static int notif_running = 0x7f070028;
        public static int off = 0x7f070029;
        public static int on = 0x7f07002a;
        public static int open_settings = 0x7f07002b;
        public static int poor_gps = 0x7f07002c;
        public static int ready = 0x7f07002d;
        public static int ready_sub = 0x7f07002e;
        public static int s_left = 0x7f07002f;
        public static int s_left_sub = 0x7f070030;
        public static int s_right = 0x7f070031;
        public static int s_right_sub = 0x7f070032;
        public static int scanning = 0x7f070033;
        public static int scanning_sub = 0x7f070034;
        public static int set_auto_update = 0x7f070035;
        public static int set_direction = 0x7f070036;
        public static int set_good = 0x7f070037;
        public static int set_language = 0x7f070038;
        public static int set_sound = 0x7f070039;
        public static int set_threshold = 0x7f07003a;
        public static int set_threshold_m = 0x7f07003b;
        public static int set_unit = 0x7f07003c;
        public static int set_vibration = 0x7f07003d;
        public static int set_voice = 0x7f07003e;
        public static int settings = 0x7f07003f;
        public static int simple_screen = 0x7f070040;
        public static int sound = 0x7f070041;
        public static int start = 0x7f070042;
        public static int start_failed = 0x7f070043;
        public static int stop = 0x7f070044;
        public static int stopped = 0x7f070045;
        public static int stopped_sub = 0x7f070046;
        public static int straight = 0x7f070047;
        public static int straight_sub = 0x7f070048;
        public static int summary_distance = 0x7f070049;
        public static int summary_no_drift = 0x7f07004a;
        public static int threshold = 0x7f07004b;
        public static int threshold_m = 0x7f07004c;
        public static int try_again = 0x7f07004d;
        public static int tts_lang = 0x7f07004e;
        public static int tts_missing = 0x7f07004f;
        public static int unit = 0x7f070050;
        public static int unit_degrees = 0x7f070051;
        public static int unit_meters = 0x7f070052;
        public static int update_allow = 0x7f070053;
        public static int update_allow_title = 0x7f070054;
        public static int update_available = 0x7f070055;
        public static int update_checking = 0x7f070056;
        public static int update_download_failed = 0x7f070057;
        public static int update_downloading = 0x7f070058;
        public static int update_failed = 0x7f070059;
        public static int update_install_failed = 0x7f07005a;
        public static int update_installing = 0x7f07005b;
        public static int update_latest = 0x7f07005c;
        public static int update_now = 0x7f07005d;
        public static int update_running = 0x7f07005e;
        public static int update_title = 0x7f07005f;
        public static int version = 0x7f070060;
        public static int vibration = 0x7f070061;
        public static int voice = 0x7f070062;
        public static int voice_always = 0x7f070063;
        public static int voice_drift = 0x7f070064;
        public static int voice_off = 0x7f070065;
        public static int web_failed = 0x7f070066;
        public static int web_failed_title = 0x7f070067;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f080000;
    }
}
