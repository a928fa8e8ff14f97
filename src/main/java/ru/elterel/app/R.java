package ru.elterel.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f020004;
        public static int ic_launcher_blue = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_fg = 0x7f040007;
        public static int logo = 0x7f040008;
        public static int tv_banner = 0x7f040016;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Zona = 0x7f0a000a;
        public static int Theme_Zona_Player = 0x7f0a000b;
    }
}
