package de.sysaria.wiai.ktr;

public final class R {
    public static final class array {
        public static final int updateInterval=0x7f050000;
        public static final int updateIntervalValues=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int ktr=0x7f020001;
    }
    public static final class id {
        public static final int progressBar=0x7f080004;
        public static final int service_configuration=0x7f080007;
        public static final int service_locale=0x7f080002;
        public static final int service_mobile=0x7f080001;
        public static final int service_processes=0x7f080006;
        public static final int service_quit=0x7f080008;
        public static final int service_reset=0x7f080005;
        public static final int service_toggle=0x7f080003;
        public static final int text_stop=0x7f080000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int pref_menu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f060002;
        public static final int hello=0x7f060000;
        public static final int service_about=0x7f06000d;
        public static final int service_configuration=0x7f060009;
        public static final int service_locale=0x7f060006;
        public static final int service_mobile=0x7f060005;
        public static final int service_processes=0x7f06000c;
        public static final int service_quit=0x7f06000a;
        public static final int service_reset=0x7f06000b;
        public static final int service_start=0x7f060007;
        public static final int service_stop=0x7f060008;
        public static final int text_stop=0x7f060001;
        public static final int toggle_turn_off=0x7f060004;
        public static final int toggle_turn_on=0x7f060003;
    }
    public static final class xml {
        public static final int preference_headers=0x7f040000;
        public static final int preferences_log=0x7f040001;
        public static final int preferences_settings=0x7f040002;
    }
}
