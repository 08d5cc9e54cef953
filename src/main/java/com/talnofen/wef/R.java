package com.talnofen.wef;

/**
 * App resource IDs.
 */
public final class R {

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int wef_logo = 0x7f070070;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_WEF = 0x7f0e010b;
        public static int Base_Theme_WEF = 0x7f0e004a;

        private style() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class id {
        public static int root_container = 0x7f080076;
        public static int webView = 0x7f0800b4;

        private id() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f05005b;
        public static int ic_launcher_background = 0x7f050036;

        private color() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f100001;
        public static int backup_rules = 0x7f100000;

        private xml() {}
    }

    private R() {}
}
