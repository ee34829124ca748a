package ru.lanrovel.app;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int action_fines = 0x7f010003;
        public static final int action_book = 0x7f010001;
        public static final int action_check = 0x7f010002;
        public static final int action_accident = 0x7f010000;
        public static final int action_tools = 0x7f010006;
        public static final int action_user = 0x7f010007;
        public static final int action_pdd = 0x7f010004;
        public static final int action_rules = 0x7f010005;
        public static final int brand_icon = 0x7f010008;
        public static final int brand_monochrome = 0x7f010009;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
        public static final int AppThemeDark = 0x7f030001;
    }
}
