package com.gardebex.phonecam;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int danger = 2130903061;
        public static int ink = 2130903064;
        public static int lime = 2130903065;
        public static int muted = 2130903066;
        public static int panel = 2130903069;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_phonecam = 2131034143;
        public static int phonecam_dialog_surface = 2131034159;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131361792;
        public static int PhoneCamDialog = 2131361793;
        public static int PhoneCamDialogButton = 2131361794;
    }
}
