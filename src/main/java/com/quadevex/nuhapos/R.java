package com.quadevex.nuhapos;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_Nuhapos = 2131624206;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558430;
    }

    public static final class color {
        private color() {}
        public static int white = 2131034221;
        public static int black = 2131034145;
        public static int purple_200 = 2131034200;
        public static int purple_500 = 2131034201;
        public static int purple_700 = 2131034202;
        public static int teal_200 = 2131034215;
        public static int teal_700 = 2131034216;
        public static int ic_launcher_background = 2131034177;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_logo_placeholder = 2131165301;
        public static int logo_512 = 2131165302;
        public static int ic_launcher_background = 2131165299;
        public static int ic_launcher_foreground = 2131165300;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755010;
        public static int data_extraction_rules = 2131755009;
        public static int backup_rules = 2131755008;
    }
}
