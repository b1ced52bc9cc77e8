/*
 * Holds fixed integer identifiers for Android resources, grouped into nested classes by resource
 * type: layouts, launcher icons, raw files, colors, view ids, styles, XML files, strings,
 * drawables and dimensions. A resource is named as, for example, AppResources.id.webView, and its
 * number is passed to Android lookup calls such as findViewById or setContentView. No class here
 * holds anything beyond these static fields, and each nested class has a private constructor so
 * none can be instantiated.
 */
package com.fenrofen.app;

public final class AppResources {

    /**
     * Private so the holder is reached only through its static members.
     */
    private AppResources() {
    }

    /**
     * Layout file identifiers, in the form an inflater or setContentView call expects.
     */
    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int menu_layout = 2131427392;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    /**
     * Raw resource files, opened by identifier rather than by file path.
     */
    public static final class raw {
        private raw() {
        }

        public static int shang1 = 2131689472;
        public static int shang2 = 2131689473;
    }

    public static final class color {
        private color() {
        }

        public static int primary_dark = 2131034834;
        public static int white = 2131034857;
        public static int black = 2131034145;
        public static int material_blue_500 = 2131034619;
        public static int material_grey_100 = 2131034693;
        public static int material_green_500 = 2131034692;
    }

    /**
     * View identifiers; a lookup with one of these numbers finds the view declared with the
     * matching id in an inflated layout.
     */
    public static final class id {
        private id() {
        }

        public static int root_layout = 2131231090;
        public static int webView = 2131231216;
        public static int loading_indicator = 2131230959;
        public static int fab = 2131230901;
        public static int swipeRefreshLayout = 2131231155;
        public static int menu_back = 2131230986;
        public static int menu_forward = 2131230989;
        public static int menu_home = 2131230990;
        public static int menu_refresh = 2131230991;
        public static int menu_clear_cache = 2131230987;
        public static int menu_exit = 2131230988;
    }

    /**
     * Theme and style identifiers, applied by passing the number wherever Android expects a style
     * resource.
     */
    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131820555;
        public static int WindowTransition = 2131821673;
        public static int Theme_Groovy = 2131821105;
        public static int SplashTheme = 2131820956;
        public static int Base_Theme_Groovy = 2131820634;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;
        public static int backup_rules = 2131951616;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755036;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int splash_layer = 2131165410;
        public static int ic_menu = 2131165330;
        public static int logo = 2131165337;
        public static int ic_launcher_background = 2131165325;
        public static int ic_launcher_foreground = 2131165326;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int popup_menu_vertical_offset = 2131100435;
    }
}
