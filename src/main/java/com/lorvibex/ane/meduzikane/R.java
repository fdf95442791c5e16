package com.lorvibex.ane.meduzikane;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static final int closebutton = 0x7f0e0002;
        public static final int countdown_image = 0x7f0e0003;
        public static final int mraid = 0x7f0e0008;
        public static final int tj_close_button = 0x7f0e000d;
    }

    public static final class xml {
        private xml() {}

        public static final int share_paths = 0x7f120002;
    }
}
