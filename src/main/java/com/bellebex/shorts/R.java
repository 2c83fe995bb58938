package com.bellebex.shorts;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2130903049;
        private color() {}
    }

    public static final class id {
        public static int plan_lifetime = 2131165306;
        public static int plan_month = 2131165307;
        public static int plan_quarter = 2131165308;
        public static int plan_year = 2131165309;
        private id() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131034198;
        public static int caca_logo = 2131034112;
        public static int ic_caca = 2131034194;
        public static int ic_play = 2131034201;
        public static int ic_like = 2131034199;
        public static int ic_like_filled = 2131034200;
        public static int ic_comment = 2131034195;
        public static int ic_share = 2131034202;
        public static int ic_favorite = 2131034196;
        public static int ic_follow = 2131034197;
        public static int ic_verified = 2131034203;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class layout {
        public static int video_surface = 2131296282;
        private layout() {}
    }
}
