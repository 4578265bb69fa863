package com.belvofen.masoomeen;

public final class R {
    public static final class color {
        public static final int emerald = 0x7f010000;
        public static final int gold = 0x7f010001;
        public static final int obsidian = 0x7f010002;
    }
    public static final class drawable {
        public static final int ic_stat_azan = 0x7f020000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_bg = 0x7f030001;
        public static final int ic_launcher_fg = 0x7f030002;
        public static final int ic_launcher_mono = 0x7f030003;
        public static final int ic_launcher_round = 0x7f030004;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int azan_channel = 0x7f040001;
        public static final int azan_channel_desc = 0x7f040002;
    }
    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }
}
