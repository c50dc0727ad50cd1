package com.bralano.android.chromestylehelppopups;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int float_anim=0x7f040010;
    }
    public static final class drawable {
        public static final int blue_bg=0x7f020068;
        public static final int down_arrow=0x7f0200b0;
        public static final int green_bg=0x7f0200b1;
        public static final int up_arrow=0x7f0201fd;
    }
    public static final class id {
        public static final int arrow_down=0x7f0c0004;
        public static final int arrow_up=0x7f0c0005;
        public static final int text=0x7f0c0010;
    }
    public static final class layout {
        public static final int main=0x7f030063;
        public static final int popup=0x7f030074;
    }
    public static final class string {
        public static final int app_name=0x7f060032;
        public static final int title_activity_main=0x7f06013b;
    }
    public static final class style {
        public static final int AppTheme=0x7f09008d;
        public static final int ChromeStylePopup=0x7f0900bb;
    }
}
