package com.bridera;

/** Application-level resource IDs */ 
public final class R {
    /** Resource IDs of attributes */ 
    public static final class attr {
    }

    /** Resources of Graphics */
    public static final class drawable {
        public static final int downloader = 0x7f020000;
        public static final int entry_h = 0x7f020001;
        public static final int entry_v = 0x7f020002;
        public static final int icon = 0x7f020003;
        public static final int navigationaccept = 0x7f020004;
        public static final int navigationcancel = 0x7f020005;
        public static final int splash_h = 0x7f020006;
        public static final int splash_v = 0x7f020007;
    }

    /** Resources of Layout files */
    public static final class layout {
        public static final int download_notification = 0x7f030000;
        public static final int download_tip = 0x7f030001;
        public static final int entry_h = 0x7f030002;
        public static final int entry_v = 0x7f030003;
        public static final int input = 0x7f030004;
        public static final int sninput = 0x7f030005;
        public static final int splash = 0x7f030006;
    }

    /** Resources of ID of specific Widgets */
    public static final class id {
        public static final int SNInput = 0x7f05000b;
        public static final int SnNumber = 0x7f05000c;
        public static final int buttonCancel = 0x7f05000a;
        public static final int buttonOK = 0x7f050009;
        public static final int cancelDownload = 0x7f05000f;
        public static final int editTextinput = 0x7f050008;
        public static final int logoImage = 0x7f050000;
        public static final int openDownloader = 0x7f050006;
        public static final int openNavigation = 0x7f050005;
        public static final int progressBar = 0x7f050002;
        public static final int splashLayout = 0x7f05000d;
        public static final int splashTextView = 0x7f05000e;
        public static final int textView = 0x7f050007;
        public static final int tipCheck = 0x7f050004;
        public static final int tipText = 0x7f050003;
        public static final int titleText = 0x7f050001;
    }

    /** Resources for strings */
    public static final class string {
        public static final int label_do_not_show = 0x7f040020;
        public static final int label_download = 0x7f04000e;
        public static final int label_downloader = 0x7f040001;
        public static final int label_nav = 0x7f040000;
        public static final int label_open_downloader = 0x7f040025;
        public static final int label_open_navigation = 0x7f040026;
        public static final int label_remove = 0x7f040013;
        public static final int label_update = 0x7f04000f;
        public static final int msg_activate_fail = 0x7f04000a;
        public static final int msg_ask_upgrade = 0x7f040010;
        public static final int msg_check_fail = 0x7f040016;
        public static final int msg_check_newest = 0x7f040011;
        public static final int msg_check_pass = 0x7f040015;
        public static final int msg_download_cancelled = 0x7f04001c;
        public static final int msg_download_fail = 0x7f040019;
        public static final int msg_download_start = 0x7f04001b;
        public static final int msg_download_success = 0x7f040018;
        public static final int msg_download_tip = 0x7f040021;
        public static final int msg_downloading = 0x7f040012;
        public static final int msg_file_missing = 0x7f040022;
        public static final int msg_gpssetting_prompt = 0x7f040002;
        public static final int msg_input_prompt = 0x7f040004;
        public static final int msg_insufficient_storage = 0x7f040024;
        public static final int msg_invalid_license = 0x7f04000c;
        public static final int msg_licence_run_out = 0x7f04000b;
        public static final int msg_loading = 0x7f040007;
        public static final int msg_map = 0x7f040014;
        public static final int msg_maps_failure = 0x7f040017;
        public static final int msg_network_fail = 0x7f040008;
        public static final int msg_open_map_fail = 0x7f040006;
        public static final int msg_remove_map = 0x7f04001d;
        public static final int msg_remove_success = 0x7f04001e;
        public static final int msg_sdcard_fail = 0x7f040003;
        public static final int msg_tip_download = 0x7f040023;
        public static final int msg_tip_openmap = 0x7f04001a;
        public static final int msg_turn_on_wifi = 0x7f040005;
        public static final int msg_unknown_error = 0x7f040009;
        public static final int title_input_license = 0x7f04000d;
        public static final int title_select_sdcard = 0x7f04001f;
    }
}
