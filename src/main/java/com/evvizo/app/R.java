package com.evvizo.app;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 2130968576;
        public static final int ic_launcher_foreground = 2130968577;
    }

    public static final class color {
        public static final int bg = 2130771968;
        public static final int surface = 2130771980;
        public static final int surface2 = 2130771981;
        public static final int surface3 = 2130771982;
        public static final int line = 2130771975;
        public static final int line_strong = 2130771976;
        public static final int text = 2130771983;
        public static final int muted = 2130771977;
        public static final int faint = 2130771974;
        public static final int brand_teal = 2130771972;
        public static final int bg_light = 2130771969;
        public static final int brand_blue = 2130771970;
        public static final int brand_green = 2130771971;
        public static final int brand_teal_light = 2130771973;
        public static final int off = 2130771978;
        public static final int on = 2130771979;
        public static final int warn = 2130771984;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
        public static final int AppThemeLight = 2131099649;
    }

    public static final class drawable {
        public static final int ic_stat_e = 2130837559;
        public static final int emblem = 2130837504;
        public static final int ic_activity = 2130837505;
        public static final int ic_alert = 2130837506;
        public static final int ic_alert_circle = 2130837507;
        public static final int ic_antenna = 2130837508;
        public static final int ic_back = 2130837509;
        public static final int ic_bell = 2130837510;
        public static final int ic_brand_android = 2130837511;
        public static final int ic_brand_apple = 2130837512;
        public static final int ic_brand_playstation = 2130837513;
        public static final int ic_brand_switch = 2130837514;
        public static final int ic_brand_windows = 2130837515;
        public static final int ic_brand_xbox = 2130837516;
        public static final int ic_check = 2130837517;
        public static final int ic_chevron = 2130837518;
        public static final int ic_circle = 2130837519;
        public static final int ic_circle_check = 2130837520;
        public static final int ic_close = 2130837521;
        public static final int ic_copy = 2130837522;
        public static final int ic_crown = 2130837523;
        public static final int ic_download = 2130837524;
        public static final int ic_external = 2130837525;
        public static final int ic_eye = 2130837526;
        public static final int ic_eye_off = 2130837527;
        public static final int ic_gamepad = 2130837528;
        public static final int ic_gem = 2130837529;
        public static final int ic_gift = 2130837530;
        public static final int ic_globe = 2130837531;
        public static final int ic_heart = 2130837532;
        public static final int ic_heart_filled = 2130837533;
        public static final int ic_image = 2130837534;
        public static final int ic_info = 2130837535;
        public static final int ic_key = 2130837536;
        public static final int ic_lock = 2130837537;
        public static final int ic_log = 2130837538;
        public static final int ic_logout = 2130837539;
        public static final int ic_maximize = 2130837540;
        public static final int ic_menu = 2130837541;
        public static final int ic_message = 2130837542;
        public static final int ic_monitor = 2130837543;
        public static final int ic_pause = 2130837544;
        public static final int ic_play = 2130837545;
        public static final int ic_plus = 2130837546;
        public static final int ic_power = 2130837547;
        public static final int ic_refresh = 2130837548;
        public static final int ic_reply = 2130837549;
        public static final int ic_route = 2130837550;
        public static final int ic_send = 2130837551;
        public static final int ic_server = 2130837552;
        public static final int ic_settings = 2130837553;
        public static final int ic_share = 2130837554;
        public static final int ic_shield = 2130837555;
        public static final int ic_smartphone = 2130837556;
        public static final int ic_sparkles = 2130837557;
        public static final int ic_stat = 2130837558;
        public static final int ic_traffic = 2130837560;
        public static final int ic_trash = 2130837561;
        public static final int ic_user = 2130837562;
        public static final int ic_user_plus = 2130837563;
        public static final int ic_users = 2130837564;
        public static final int ic_video = 2130837565;
        public static final int ic_zap = 2130837566;
        public static final int tour_menu = 2130837567;
        public static final int tour_mode = 2130837568;
        public static final int tour_power = 2130837569;
        public static final int tour_quality = 2130837570;
        public static final int tour_report = 2130837571;
        public static final int tour_share = 2130837572;
        public static final int tour_twonet = 2130837573;
    }

    public static final class font {
        public static final int vazirmatn_regular = 2130903042;
        public static final int vazirmatn_bold = 2130903040;
        public static final int vazirmatn_extrabold = 2130903041;
    }
}
