package com.galvono.shotset;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background = 2131034141;

        public static int brand_lime = 2131034146;

        public static int brand_navy = 2131034147;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165299;

        public static int shotset_logo = 2131165323;
    }

    public static final class id {
        private id() {
        }

        public static int widget_slot_0 = 2131230964;

        public static int widget_slot_1 = 2131230965;

        public static int widget_slot_2 = 2131230966;

        public static int widget_slot_3 = 2131230967;

        public static int widget_title = 2131230968;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_favourites = 2131427374;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;

        public static int qs_tile_label = 2131624056;

        public static int shortcut_night_road = 2131624061;

        public static int shortcut_night_road_long = 2131624062;

        public static int shortcut_portrait = 2131624063;

        public static int shortcut_portrait_long = 2131624064;

        public static int tagline = 2131624071;

        public static int widget_description = 2131624076;

        public static int widget_label = 2131624077;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ShotSet = 2131689744;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131820544;

        public static int favourites_widget_info = 2131820545;

        public static int shortcuts = 2131820547;
    }
}
