package com.velvenia.ledger;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int avatar_default = 0x7f040000;
        public static int brand_icon = 0x7f040001;
        public static int ic_launcher_foreground = 0x7f040008;
        public static int launch_background = 0x7f040009;
        public static int mate_fu_chi = 0x7f04000a;
        public static int mate_fu_mo = 0x7f04000b;
        public static int mate_fu_qing = 0x7f04000c;
        public static int mate_fu_su = 0x7f04000d;
        public static int mate_fu_tao = 0x7f04000e;
        public static int mate_fu_yue = 0x7f04000f;
        public static int mate_jin_chi = 0x7f040010;
        public static int mate_jin_mo = 0x7f040011;
        public static int mate_jin_qing = 0x7f040012;
        public static int mate_jin_su = 0x7f040013;
        public static int mate_jin_tao = 0x7f040014;
        public static int mate_jin_yue = 0x7f040015;
        public static int mate_li_chi = 0x7f040016;
        public static int mate_li_mo = 0x7f040017;
        public static int mate_li_qing = 0x7f040018;
        public static int mate_li_su = 0x7f040019;
        public static int mate_li_tao = 0x7f04001a;
        public static int mate_li_yue = 0x7f04001b;
        public static int mate_nian_chi = 0x7f04001c;
        public static int mate_nian_mo = 0x7f04001d;
        public static int mate_nian_qing = 0x7f04001e;
        public static int mate_nian_su = 0x7f04001f;
        public static int mate_nian_tao = 0x7f040020;
        public static int mate_nian_yue = 0x7f040021;
        public static int mate_yuan_chi = 0x7f040022;
        public static int mate_yuan_mo = 0x7f040023;
        public static int mate_yuan_qing = 0x7f040024;
        public static int mate_yuan_su = 0x7f040025;
        public static int mate_yuan_tao = 0x7f040026;
        public static int mate_yuan_yue = 0x7f040027;
        public static int mate_zhao_chi = 0x7f040028;
        public static int mate_zhao_mo = 0x7f040029;
        public static int mate_zhao_qing = 0x7f04002a;
        public static int mate_zhao_su = 0x7f04002b;
        public static int mate_zhao_tao = 0x7f04002c;
        public static int mate_zhao_yue = 0x7f04002d;
        public static int skin_cloud = 0x7f04003b;
        public static int skin_dawn = 0x7f04003c;
        public static int skin_dusk = 0x7f04003d;
        public static int skin_harbor = 0x7f04003e;
        public static int skin_pine = 0x7f04003f;
        public static int skin_tide = 0x7f040040;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class raw {
        private raw() {}
        public static int coin_clink = 0x7f090000;
        public static int mate_jing = 0x7f090001;
        public static int mate_lan = 0x7f090002;
        public static int mate_man = 0x7f090003;
        public static int mate_qian = 0x7f090004;
        public static int mate_ruan = 0x7f090005;
        public static int mate_zhang = 0x7f090006;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dolphin = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
}
