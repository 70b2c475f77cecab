package net.belbezo.haus;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int splash = 0x7f070085;
        public static int widget_bg = 0x7f070089;
        public static int widget_btn = 0x7f07008a;
        public static int widget_btn_armed = 0x7f07008b;
 
        private drawable() {
        }
    }

    public static final class id {
        public static int wDiesel = 0x7f0800c6;
        public static int wDoor0 = 0x7f0800c7;
        public static int wDoor1 = 0x7f0800c8;
        public static int wDoor2 = 0x7f0800c9;
        public static int wStatus = 0x7f0800ca;
        public static int wTop = 0x7f0800cb;
        public static int tkKey = 0x7f0800cc;
        public static int tkStation = 0x7f0800cd;
        public static int s7User = 0x7f0800ce;
        public static int s7Password = 0x7f0800cf;
        public static int save = 0x7f0800d0;
        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int widget_haus = 0x7f0b002e;
 
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
 
        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0036;
        public static int package_name = 0x7f0d0038;
        public static int title_activity_main = 0x7f0d003b;
 
        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
 
        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int network_security_config = 0x7f100002;
 
        public static int widget_haus_info = 0x7f100003;
 
        private xml() {
        }
    }
}
