package com.google.android.gms.measurement;

public final class R {
    public static final class attr {
        public static final int buttonSize = 2130772111;
        public static final int colorScheme = 2130772112;
        public static final int scopeUris = 2130772113;
        public static final int circleCrop = 2130772061;
        public static final int imageAspectRatio = 2130772060;
        public static final int imageAspectRatioAdjust = 2130772059;
        public static final int ambientEnabled = 2130772078;
        public static final int cameraBearing = 2130772063;
        public static final int cameraTargetLat = 2130772064;
        public static final int cameraTargetLng = 2130772065;
        public static final int cameraTilt = 2130772066;
        public static final int cameraZoom = 2130772067;
        public static final int liteMode = 2130772068;
        public static final int mapType = 2130772062;
        public static final int uiCompass = 2130772069;
        public static final int uiMapToolbar = 2130772077;
        public static final int uiRotateGestures = 2130772070;
        public static final int uiScrollGestures = 2130772071;
        public static final int uiTiltGestures = 2130772072;
        public static final int uiZoomControls = 2130772073;
        public static final int uiZoomGestures = 2130772074;
        public static final int useViewLifecycle = 2130772075;
        public static final int zOrderOnTop = 2130772076;
    }
    public static final class color {
        public static final int common_action_bar_splitter = 2131558452;
        public static final int common_google_signin_btn_text_dark = 2131558561;
        public static final int common_google_signin_btn_text_dark_default = 2131558453;
        public static final int common_google_signin_btn_text_dark_disabled = 2131558454;
        public static final int common_google_signin_btn_text_dark_focused = 2131558455;
        public static final int common_google_signin_btn_text_dark_pressed = 2131558456;
        public static final int common_google_signin_btn_text_light = 2131558562;
        public static final int common_google_signin_btn_text_light_default = 2131558457;
        public static final int common_google_signin_btn_text_light_disabled = 2131558458;
        public static final int common_google_signin_btn_text_light_focused = 2131558459;
        public static final int common_google_signin_btn_text_light_pressed = 2131558460;
        public static final int common_plus_signin_btn_text_dark = 2131558563;
        public static final int common_plus_signin_btn_text_dark_default = 2131558461;
        public static final int common_plus_signin_btn_text_dark_disabled = 2131558462;
        public static final int common_plus_signin_btn_text_dark_focused = 2131558463;
        public static final int common_plus_signin_btn_text_dark_pressed = 2131558464;
        public static final int common_plus_signin_btn_text_light = 2131558564;
        public static final int common_plus_signin_btn_text_light_default = 2131558465;
        public static final int common_plus_signin_btn_text_light_disabled = 2131558466;
        public static final int common_plus_signin_btn_text_light_focused = 2131558467;
        public static final int common_plus_signin_btn_text_light_pressed = 2131558468;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837577;
        public static final int common_google_signin_btn_icon_dark = 2130837578;
        public static final int common_google_signin_btn_icon_dark_disabled = 2130837579;
        public static final int common_google_signin_btn_icon_dark_focused = 2130837580;
        public static final int common_google_signin_btn_icon_dark_normal = 2130837581;
        public static final int common_google_signin_btn_icon_dark_pressed = 2130837582;
        public static final int common_google_signin_btn_icon_light = 2130837583;
        public static final int common_google_signin_btn_icon_light_disabled = 2130837584;
        public static final int common_google_signin_btn_icon_light_focused = 2130837585;
        public static final int common_google_signin_btn_icon_light_normal = 2130837586;
        public static final int common_google_signin_btn_icon_light_pressed = 2130837587;
        public static final int common_google_signin_btn_text_dark = 2130837588;
        public static final int common_google_signin_btn_text_dark_disabled = 2130837589;
        public static final int common_google_signin_btn_text_dark_focused = 2130837590;
        public static final int common_google_signin_btn_text_dark_normal = 2130837591;
        public static final int common_google_signin_btn_text_dark_pressed = 2130837592;
        public static final int common_google_signin_btn_text_light = 2130837593;
        public static final int common_google_signin_btn_text_light_disabled = 2130837594;
        public static final int common_google_signin_btn_text_light_focused = 2130837595;
        public static final int common_google_signin_btn_text_light_normal = 2130837596;
        public static final int common_google_signin_btn_text_light_pressed = 2130837597;
        public static final int common_ic_googleplayservices = 2130837598;
        public static final int common_plus_signin_btn_icon_dark = 2130837599;
        public static final int common_plus_signin_btn_icon_dark_disabled = 2130837600;
        public static final int common_plus_signin_btn_icon_dark_focused = 2130837601;
        public static final int common_plus_signin_btn_icon_dark_normal = 2130837602;
        public static final int common_plus_signin_btn_icon_dark_pressed = 2130837603;
        public static final int common_plus_signin_btn_icon_light = 2130837604;
        public static final int common_plus_signin_btn_icon_light_disabled = 2130837605;
        public static final int common_plus_signin_btn_icon_light_focused = 2130837606;
        public static final int common_plus_signin_btn_icon_light_normal = 2130837607;
        public static final int common_plus_signin_btn_icon_light_pressed = 2130837608;
        public static final int common_plus_signin_btn_text_dark = 2130837609;
        public static final int common_plus_signin_btn_text_dark_disabled = 2130837610;
        public static final int common_plus_signin_btn_text_dark_focused = 2130837611;
        public static final int common_plus_signin_btn_text_dark_normal = 2130837612;
        public static final int common_plus_signin_btn_text_dark_pressed = 2130837613;
        public static final int common_plus_signin_btn_text_light = 2130837614;
        public static final int common_plus_signin_btn_text_light_disabled = 2130837615;
        public static final int common_plus_signin_btn_text_light_focused = 2130837616;
        public static final int common_plus_signin_btn_text_light_normal = 2130837617;
        public static final int common_plus_signin_btn_text_light_pressed = 2130837618;
    }
    public static final class id {
        public static final int normal = 2131623948;
        public static final int none = 2131623952;
        public static final int adjust_height = 2131623986;
        public static final int adjust_width = 2131623987;
        public static final int hybrid = 2131623988;
        public static final int satellite = 2131623989;
        public static final int terrain = 2131623990;
        public static final int icon_only = 2131623996;
        public static final int standard = 2131623997;
        public static final int wide = 2131623998;
        public static final int auto = 2131623999;
        public static final int dark = 2131624000;
        public static final int light = 2131624001;
        public static final int wrap_content = 2131624004;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131492869;
    }
    public static final class raw {
        public static final int gtm_analytics = 2131099648;
    }
    public static final class style {
    }
    public static final class string {
        public static final int auth_google_play_services_client_google_display_name = 2131165701;
        public static final int common_android_wear_notification_needs_update_text = 2131165204;
        public static final int common_android_wear_update_text = 2131165205;
        public static final int common_android_wear_update_title = 2131165206;
        public static final int auth_google_play_services_client_facebook_display_name = 2131165700;
        public static final int common_google_play_services_api_unavailable_text = 2131165207;
        public static final int common_google_play_services_enable_button = 2131165208;
        public static final int common_google_play_services_enable_text = 2131165209;
        public static final int common_google_play_services_enable_title = 2131165210;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131165211;
        public static final int common_google_play_services_install_button = 2131165212;
        public static final int common_google_play_services_install_text_phone = 2131165213;
        public static final int common_google_play_services_install_text_tablet = 2131165214;
        public static final int common_google_play_services_install_title = 2131165215;
        public static final int common_google_play_services_invalid_account_text = 2131165216;
        public static final int common_google_play_services_invalid_account_title = 2131165217;
        public static final int common_google_play_services_needs_enabling_title = 2131165218;
        public static final int common_google_play_services_network_error_text = 2131165219;
        public static final int common_google_play_services_network_error_title = 2131165220;
        public static final int common_google_play_services_notification_needs_update_title = 2131165221;
        public static final int common_google_play_services_notification_ticker = 2131165222;
        public static final int common_google_play_services_sign_in_failed_text = 2131165223;
        public static final int common_google_play_services_sign_in_failed_title = 2131165224;
        public static final int common_google_play_services_unknown_issue = 2131165225;
        public static final int common_google_play_services_unsupported_text = 2131165226;
        public static final int common_google_play_services_unsupported_title = 2131165227;
        public static final int common_google_play_services_update_button = 2131165228;
        public static final int common_google_play_services_update_text = 2131165229;
        public static final int common_google_play_services_update_title = 2131165230;
        public static final int common_google_play_services_updating_text = 2131165231;
        public static final int common_google_play_services_updating_title = 2131165232;
        public static final int common_open_on_phone = 2131165233;
        public static final int common_signin_button_text = 2131165234;
        public static final int common_signin_button_text_long = 2131165235;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{  2130772059,
      2130772060,
      2130772061};
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_circleCrop = 2;

        public static final int[] MapAttrs = new int[]{  2130772062,
      2130772063,
      2130772064,
      2130772065,
      2130772066,
      2130772067,
      2130772068,
      2130772069,
      2130772070,
      2130772071,
      2130772072,
      2130772073,
      2130772074,
      2130772075,
      2130772076,
      2130772077,
      2130772078};
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_ambientEnabled = 16;
        public static final int MapAttrs_zOrderOnTop = 14;
        public static final int MapAttrs_uiScrollGestures = 9;
        public static final int MapAttrs_useViewLifecycle = 13;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiTiltGestures = 10;
        public static final int MapAttrs_uiCompass = 7;
        public static final int MapAttrs_uiZoomGestures = 12;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_uiZoomControls = 11;
        public static final int MapAttrs_uiRotateGestures = 8;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_liteMode = 6;

        public static final int[] SignInButton = new int[]{  2130772111,
      2130772112,
      2130772113};
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_scopeUris = 2;
    }
}
