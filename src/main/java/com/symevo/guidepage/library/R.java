package com.symevo.guidepage.library;

public final class R {
    public static final class layout {
        public static final int activity_wellcome_home = 0x7f030008;
        public static final int default_indicator_layout = 0x7f030020;
        public static final int wellcome_fragment_layout = 0x7f030047;
    }

    public static final class menu {
        public static final int activity_wellcome_home = 0x7f0c0000;
    }

    public static final class drawable {
        public static final int default_indicator_normal = 0x7f0200dc;
        public static final int default_guide_04 = 0x7f0200da;
        public static final int default_guide_05 = 0x7f0200db;
        public static final int default_guide_02 = 0x7f0200d8;
        public static final int default_guide_03 = 0x7f0200d9;
        public static final int ic_launcher = 0x7f0200f1;
        public static final int default_indicator_selected = 0x7f0200dd;
        public static final int default_guide_01 = 0x7f0200d7;
    }

    public static final class string {
        public static final int menu_settings = 0x7f050002;
        public static final int app_name = 0x7f050000;
        public static final int hello_world = 0x7f050001;
    }

    public static final class id {
        public static final int menu_settings = 0x7f0800b5;
        public static final int imageView1 = 0x7f080009;
        public static final int imageView3 = 0x7f080056;
        public static final int fragment_container = 0x7f080027;
        public static final int guide_pager = 0x7f0800b3;
        public static final int imageView4 = 0x7f080057;
        public static final int guide_view = 0x7f08007a;
        public static final int imageView2 = 0x7f08001e;
        public static final int indicator_view = 0x7f0800b4;
        public static final int imageView5 = 0x7f080058;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
    }

    public static final class anim {
        public static final int out_to_right = 0x7f04000c;
        public static final int in_from_left = 0x7f040008;
        public static final int out_to_left = 0x7f04000b;
        public static final int in_from_right = 0x7f040009;
    }

}
