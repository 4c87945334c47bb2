package com.ellero.andmcufree;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int block6805=0x7f020000;
        public static final int board=0x7f020001;
        public static final int ic_laucher=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int map6805=0x7f020005;
        public static final int schema=0x7f020006;
    }
    public static final class id {
        public static final int SCROLLER_ID=0x7f060002;
        public static final int adView=0x7f060001;
        public static final int asmhelp=0x7f060010;
        public static final int block=0x7f060000;
        public static final int editfile=0x7f060008;
        public static final int help=0x7f06000a;
        public static final int load=0x7f060006;
        public static final int mcublock=0x7f06000d;
        public static final int mcumap=0x7f06000e;
        public static final int mcurun=0x7f060007;
        public static final int memmap=0x7f060003;
        public static final int other_stuff=0x7f060009;
        public static final int prefs=0x7f06000b;
        public static final int reference=0x7f06000c;
        public static final int save=0x7f060005;
        public static final int schema=0x7f06000f;
        public static final int schematic=0x7f060004;
    }
    public static final class layout {
        public static final int block=0x7f030000;
        public static final int edit=0x7f030001;
        public static final int mem=0x7f030002;
        public static final int sch=0x7f030003;
    }
    public static final class menu {
        public static final int editmenu=0x7f050000;
        public static final int menu=0x7f050001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
