package com.ixvetra.cool.my.droid;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blue=0x7f050000;
        public static final int white=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int temp100=0x7f020002;
        public static final int temp102=0x7f020003;
        public static final int temp105=0x7f020004;
        public static final int temp107=0x7f020005;
        public static final int temp110=0x7f020006;
        public static final int temp112=0x7f020007;
        public static final int temp115=0x7f020008;
        public static final int temp117=0x7f020009;
        public static final int temp120=0x7f02000a;
        public static final int temp80=0x7f02000b;
        public static final int temp82=0x7f02000c;
        public static final int temp85=0x7f02000d;
        public static final int temp87=0x7f02000e;
        public static final int temp90=0x7f02000f;
        public static final int temp92=0x7f020010;
        public static final int temp95=0x7f020011;
        public static final int temp97=0x7f020012;
    }
    public static final class id {
        public static final int button=0x7f080003;
        public static final int menu_settings=0x7f080004;
        public static final int status=0x7f080002;
        public static final int temp=0x7f080001;
        public static final int tempView=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int activity_main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int buttonLabel=0x7f040004;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
        public static final int status=0x7f040005;
        public static final int title_activity_main=0x7f040003;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
