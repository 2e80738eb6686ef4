package com.valnetix.app;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int blink = 2130771980;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int purple_200 = 2131034884;
        public static int purple_500 = 2131034885;
        public static int purple_700 = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int white = 2131034905;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_notifications_active_24 = 2131165305;
        public static int bg_call_accept = 2131165306;
        public static int bg_call_decline = 2131165307;
        public static int default_profile = 2131165338;
        public static int ic_cluster = 2131165355;
        public static int ic_dropdown_arrow = 2131165356;
        public static int ic_launcher_background = 2131165358;
        public static int ic_locate_me = 2131165359;
        public static int ic_logo = 2131165360;
        public static int ic_pin = 2131165372;
        public static int ic_pin_female = 2131165373;
        public static int ic_pin_male = 2131165374;
        public static int ic_pin_other = 2131165375;
        public static int ic_pin_user = 2131165376;
        public static int ic_placeholder_user = 2131165377;
        public static int image = 2131165379;
        public static int video_call_gradient = 2131165472;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAccept = 2131230811;
        public static int btnDecline = 2131230812;
        public static int callStatus = 2131230819;
        public static int callerImage = 2131230820;
        public static int callerInfoContainer = 2131230821;
        public static int callerName = 2131230822;
        public static int chat_button = 2131230831;
        public static int local_view = 2131230960;
        public static int profile_image = 2131231069;
        public static int remote_view = 2131231076;
        public static int user_age = 2131231194;
        public static int user_name = 2131231195;
        public static int user_work = 2131231196;
        public static int video_button = 2131231197;
        public static int video_container = 2131231198;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_incoming_call = 2131427356;
        public static int user_info_window = 2131427439;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int gcm_defaultSenderId = 2131755114;
        public static int google_api_key = 2131755115;
        public static int google_app_id = 2131755116;
        public static int google_crash_reporting_api_key = 2131755117;
        public static int google_storage_bucket = 2131755118;
        public static int project_id = 2131755298;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Chatfrdcom = 2131821095;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {
        }
    }
}
