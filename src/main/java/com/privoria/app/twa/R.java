package com.privoria.app.twa;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int root = 2131231062;
        public static int webView = 2131231184;
        public static int splashView = 2131231102;
        public static int splashProgress = 2131231101;
        public static int offlineView = 2131231015;
        public static int btnSettings = 2131230812;
        public static int btnReload = 2131230811;
        public static int btnClearCache = 2131230809;
        public static int btnExitKiosk = 2131230810;
        public static int switchHomeMode = 2131231122;
        public static int btnChangePin = 2131230808;
        public static int retryButton = 2131231056;
        public static int offlineMessage = 2131231014;
        public static int pinInput = 2131231045;
        public static int pinLayout = 2131231046;
        public static int newPinInput = 2131231006;
        public static int confirmPinInput = 2131230832;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int view_splash = 2131427440;
        public static int view_offline = 2131427439;
        public static int dialog_admin_pin = 2131427374;
        public static int dialog_admin_menu = 2131427373;
        public static int dialog_change_pin = 2131427375;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689515;
        public static int loading = 2131689551;
        public static int offline_title = 2131689657;
        public static int offline_message = 2131689656;
        public static int retry = 2131689666;
        public static int admin_title = 2131689513;
        public static int admin_pin_hint = 2131689509;
        public static int admin_close = 2131689502;
        public static int admin_confirm = 2131689503;
        public static int admin_pin_wrong = 2131689510;
        public static int admin_settings = 2131689512;
        public static int admin_home_mode = 2131689506;
        public static int admin_home_mode_on = 2131689508;
        public static int admin_home_mode_off = 2131689507;
        public static int admin_clear_cache = 2131689501;
        public static int admin_exit_kiosk = 2131689505;
        public static int admin_exit_confirmed = 2131689504;
        public static int admin_change_pin = 2131689500;
        public static int admin_cancel = 2131689499;
        public static int admin_reload = 2131689511;
        public static int change_pin_title = 2131689537;
        public static int change_pin_new = 2131689535;
        public static int change_pin_confirm = 2131689532;
        public static int change_pin_mismatch = 2131689534;
        public static int change_pin_invalid = 2131689533;
        public static int change_pin_saved = 2131689536;
        public static int battery_permission_text = 2131689517;
        public static int camera_permission_rationale = 2131689531;
        public static int device_admin_description = 2131689542;
        public static int notification_channel_desc = 2131689652;
        public static int notification_channel_name = 2131689653;
        public static int notification_text = 2131689654;
        public static int notification_title = 2131689655;
        public static int overlay_permission_text = 2131689658;
        public static int permission_later = 2131689664;
        public static int permission_ok = 2131689665;
    }

    public static final class style {
        private style() {}
        public static int Theme_PrivoRiaTotem = 2131755553;
        public static int Theme_PrivoRiaTotem_Splash = 2131755555;
        public static int Theme_PrivoRiaTotem_Dialog = 2131755554;
        public static int Widget_PrivoRiaTotem_PrimaryButton = 2131755827;
        public static int Widget_PrivoRiaTotem_DialogButton = 2131755826;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int green = 2131034206;
        public static int green_dark = 2131034207;
        public static int navy = 2131034865;
        public static int navy_dark = 2131034866;
        public static int text_primary = 2131034889;
        public static int text_secondary = 2131034890;
        public static int white = 2131034893;
        public static int ic_launcher_background = 2131034210;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 2131165335;
        public static int ic_offline = 2131165336;
        public static int splash_background = 2131165411;
        public static int splash_logo = 2131165412;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 2131886080;
        public static int file_paths = 2131886081;
    }
}
