package com.taltelio.android.wp7calculator;

public final class R {
    public static final class styleable {

        public static final int Calc_color = 0;
        public static final int Calc_font = 1;
        public static final int Calc_textColor = 2;
        public static final int Calc_textColorDown = 3;
        public static final int Calc_srcdown = 4;
        public static final int Calc_src = 5;
        public static final int Calc_function = 6;

        public static final int[] Panel = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };

        public static final int Panel_animationDuration = 0;
        public static final int Panel_position = 1;
        public static final int Panel_handle = 2;
        public static final int Panel_content = 3;
        public static final int Panel_linearFlying = 4;
        public static final int Panel_weight = 5;
        public static final int Panel_openedHandle = 6;
        public static final int Panel_closedHandle = 7;

        public static final int[] Calc = {
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
                0x7f01000c, 0x7f01000d, 0x7f01000e
        };

    }
}
