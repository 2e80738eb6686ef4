package com.valdano.intent.sdk;

public final class R {

    private R() {
    }

    public static final class id {
        public static int fragment_container_core_view = 2131230913;
        public static int progressBar = 2131231070;
        public static int webView = 2131231206;

        private id() {
        }
    }

    public static final class layout {
        public static int activty_web_payment = 2131427357;
        public static int fragment_web = 2131427375;

        private layout() {
        }
    }

    public static final class string {
        public static int no = 2131755289;
        public static int payment_cancel_confirmation = 2131755297;
        public static int yes = 2131755328;

        private string() {
        }
    }

    public static final class style {
        public static int CircularProgress = 2131820834;
        public static int phonepeThemeInvisibleCompat = 2131821677;

        private style() {
        }
    }
}
