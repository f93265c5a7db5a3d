package com.solleza.twa;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int backgroundColor = 2131034141;
        public static int colorPrimary = 2131034160;
        public static int navigationColor = 2131034183;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_notification_icon = 2131165277;
        public static int splash = 2131165292;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
    }
    public static final class string {
        private string() {}
        public static int appName = 2131558429;
        public static int assetStatements = 2131558430;
        public static int hostName = 2131558442;
        public static int launchUrl = 2131558443;
        public static int launcherName = 2131558444;
        public static int oldPackages = 2131558448;
        public static int providerAuthority = 2131558449;
    }
    public static final class xml {
        private xml() {}
        public static int filepaths = 2131755008;
    }
}
