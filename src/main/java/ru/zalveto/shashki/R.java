package ru.zalveto.shashki;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_login = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        private layout() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f07005d;
        public static int ic_stat_checkers = 0x7f07005e;
        private drawable() {}
    }

    public static final class id {
        public static int etServerUrl = 0x7f080058;
        public static int tvToggleServer = 0x7f0800b2;
        public static int btnPresetAnton = 0x7f080042;
        public static int btnPresetOleg = 0x7f080043;
        public static int btnPresetPapa = 0x7f080044;
        public static int etUsername = 0x7f080059;
        public static int etPin = 0x7f080057;
        public static int btnLogin = 0x7f080041;
        public static int tvError = 0x7f0800b1;
        public static int webView = 0x7f0800bc;
        public static int btnSwitchAccount = 0x7f080045;
        public static int tvAppUserBar = 0x7f0800b0;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class color {
        public static int launcher_bg = 0x7f050035;
        private color() {}
    }
}
