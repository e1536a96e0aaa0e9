package com.galvedor.tapper;

/* Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int close=0x7f020000;
        public static final int facebook_icon=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int notification_icon=0x7f020003;
        public static final int notification_icon_2_3=0x7f020004;
        public static final int splash=0x7f020005;
    }
    public static final class layout {
        public static final int cardio=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class xml {
        public static final int config=0x7f050000;
    }
}
