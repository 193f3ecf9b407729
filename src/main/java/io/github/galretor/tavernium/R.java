package io.github.galretor.tavernium;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f010000;
        public static int launch_background = 0x7f010001;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_AppCompat_NoActionBar_Fullscreen = 0x7f030000;

        private style() {}
    }
}
