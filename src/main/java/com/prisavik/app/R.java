package com.prisavik.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        private drawable() {}
    }

    public static final class id {
        public static int appWebView = 2131230794;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int vpn_connected = 2131689639;
        public static int vpn_disconnected = 2131689640;
        private string() {}
    }

    public static final class style {
        public static int Theme_PrisaVik = 2131755553;
        public static int Theme_PrisaVik_NoActionBar = 2131755554;
        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

}
