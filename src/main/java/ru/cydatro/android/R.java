package ru.cydatro.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int cydatro_cloud = 0x7f040000;
        public static int ic_cydatro = 0x7f040007;

        private drawable() {
        }
    }

    public static final class color {
        public static int accent = 0x7f020000;
        public static int background = 0x7f020003;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_CydaTro = 0x7f09000a;

        private style() {
        }
    }
}
