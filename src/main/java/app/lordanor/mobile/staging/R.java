package app.lordanor.mobile.staging;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int launcher_foreground = 0x7f020001;
        public static final int launcher_foreground_safe = 0x7f020002;
        public static final int launcher_logo = 0x7f020003;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class color {
        public static final int launcher_background = 0x7f010000;
    }
}
