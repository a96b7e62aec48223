package com.talvino.elsa;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int black = 2131034145;
        public static final int ic_icon_background = 2131034218;
        public static final int ic_launcher_background = 2131034219;
        public static final int purple_200 = 2131034696;
        public static final int purple_500 = 2131034697;
        public static final int purple_700 = 2131034698;
        public static final int teal_200 = 2131034712;
        public static final int teal_700 = 2131034713;
        public static final int white = 2131034719;

        private color() {
        }
    }

    public static final class drawable {

        public static final int ic_launcher_background = 2131165308;
        public static final int ic_launcher_foreground = 2131165309;
        public static final int internet_off = 2131165317;

        private drawable() {
        }
    }

    public static final class id {

        public static final int btnRetry;
        public static final int imgNoInternet = 2131230939;
        public static final int layoutNoInternet;
        public static final int txtNoInternet = 2131231182;
        public static final int webView;

        static {
            btnRetry = 2131230820;
            layoutNoInternet = 2131230955;
            webView = 2131231196;
        }

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {

        public static final int ic_icon = 2131558400;
        public static final int ic_icon_foreground = 2131558401;
        public static final int ic_icon_round = 2131558402;
        public static final int ic_launcher = 2131558403;
        public static final int ic_launcher_foreground = 2131558404;
        public static final int ic_launcher_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class string {

        public static final int app_name = 2131755036;
        public static final int default_web_client_id = 2131755063;
        public static final int gcm_defaultSenderId = 2131755069;
        public static final int google_api_key = 2131755070;
        public static final int google_app_id = 2131755071;
        public static final int google_crash_reporting_api_key = 2131755072;
        public static final int google_storage_bucket = 2131755073;
        public static final int project_id = 2131755163;

        private string() {
        }
    }

    public static final class style {

        public static final int Theme_Reference = 2131821117;

        private style() {
        }
    }
}
