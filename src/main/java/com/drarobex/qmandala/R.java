package com.drarobex.qmandala;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
    }

    public static final class color {
        private color() {}
        public static int viva_bg = 0x7f020009;
        public static int viva_icon_bg = 0x7f02000a;
        public static int viva_acc = 0x7f020008;
    }

    public static final class style {
        private style() {}
        public static int Theme_VivaReel = 0x7f0a0006;
        public static int Theme_QMandala = 0x7f0a0005;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }
}
