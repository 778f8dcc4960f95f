package com.norrinix.ai;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 0x7f030000;

        private layout() {
        }
    }

    public static final class drawable {
        public static int splash = 0x7f020000;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_launcher_round = 0x7f040002;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f080000;
        public static int window_surface = 0x7f080001;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int connection_failed = 0x7f050001;
        public static int download_error = 0x7f050002;
        public static int loading_site = 0x7f050003;
        public static int no_link_handler = 0x7f050004;
        public static int retry = 0x7f050005;
        public static int secure_connection_failed = 0x7f050006;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f070000;

        private xml() {
        }
    }
}
