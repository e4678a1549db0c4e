package com.belvalio.pdf.viewer;

public final class R {
    private R() {}

    public static final class color {
        public static int myColorAccent = 0x7f0502fa;
        public static int myColorPrimary = 0x7f0502fb;
        public static int myColorPrimaryDark = 0x7f0502fc;
        public static int pageCounterBackgroundColor = 0x7f050300;

        private color() {}
    }

    public static final class dimen {
        public static int default_corner_radius = 0x7f060060;
        public static int default_margin = 0x7f060061;

        private dimen() {}
    }

    public static final class drawable {
        public static int background_page_counter = 0x7f07007a;
        public static int blank_pdf_page = 0x7f07007b;

        private drawable() {}
    }

    public static final class id {
        public static int image = 0x7f0800d0;
        public static int prog_circular = 0x7f080157;
        public static int rootView = 0x7f080164;
        public static int tvCounter = 0x7f0801d4;

        private id() {}
    }

    public static final class layout {
        public static int activity_pdf = 0x7f0b001d;
        public static int pdf_page = 0x7f0b0079;

        private layout() {}
    }

    public static final class string {
        public static int open = 0x7f10012c;
        public static int pdf_page_counter = 0x7f100133;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;

        private style() {}
    }
}
