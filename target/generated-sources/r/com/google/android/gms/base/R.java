package com.google.android.gms.base;

public final class R {
  public static final class attr {
    public static int buttonSize = 0x7f010003;
    public static int circleCrop = 0x7f010002;
    public static int colorScheme = 0x7f010004;
    public static int imageAspectRatio = 0x7f010001;
    public static int imageAspectRatioAdjust = 0x7f010000;
    public static int scopeUris = 0x7f010005;
  }
  public static final class color {
    public static int common_google_signin_btn_text_dark = 0x7f060093;
    public static int common_google_signin_btn_text_dark_default = 0x7f060000;
    public static int common_google_signin_btn_text_dark_disabled = 0x7f060001;
    public static int common_google_signin_btn_text_dark_focused = 0x7f060002;
    public static int common_google_signin_btn_text_dark_pressed = 0x7f060003;
    public static int common_google_signin_btn_text_light = 0x7f060094;
    public static int common_google_signin_btn_text_light_default = 0x7f060004;
    public static int common_google_signin_btn_text_light_disabled = 0x7f060005;
    public static int common_google_signin_btn_text_light_focused = 0x7f060006;
    public static int common_google_signin_btn_text_light_pressed = 0x7f060007;
    public static int common_google_signin_btn_tint = 0x7f060095;
  }
  public static final class drawable {
    public static int common_full_open_on_phone = 0x7f080093;
    public static int common_google_signin_btn_icon_dark = 0x7f080094;
    public static int common_google_signin_btn_icon_dark_focused = 0x7f080095;
    public static int common_google_signin_btn_icon_dark_normal = 0x7f080096;
    public static int common_google_signin_btn_icon_dark_normal_background = 0x7f080097;
    public static int common_google_signin_btn_icon_disabled = 0x7f080098;
    public static int common_google_signin_btn_icon_light = 0x7f080099;
    public static int common_google_signin_btn_icon_light_focused = 0x7f08009a;
    public static int common_google_signin_btn_icon_light_normal = 0x7f08009b;
    public static int common_google_signin_btn_icon_light_normal_background = 0x7f08009c;
    public static int common_google_signin_btn_text_dark = 0x7f08009d;
    public static int common_google_signin_btn_text_dark_focused = 0x7f08009e;
    public static int common_google_signin_btn_text_dark_normal = 0x7f08009f;
    public static int common_google_signin_btn_text_dark_normal_background = 0x7f0800a0;
    public static int common_google_signin_btn_text_disabled = 0x7f0800a1;
    public static int common_google_signin_btn_text_light = 0x7f0800a2;
    public static int common_google_signin_btn_text_light_focused = 0x7f0800a3;
    public static int common_google_signin_btn_text_light_normal = 0x7f0800a4;
    public static int common_google_signin_btn_text_light_normal_background = 0x7f0800a5;
    public static int googleg_disabled_color_18 = 0x7f0800c9;
    public static int googleg_standard_color_18 = 0x7f0800ca;
  }
  public static final class id {
    public static int adjust_height = 0x7f07008a;
    public static int adjust_width = 0x7f07008b;
    public static int auto = 0x7f070090;
    public static int dark = 0x7f070091;
    public static int icon_only = 0x7f07008d;
    public static int light = 0x7f070092;
    public static int none = 0x7f07008c;
    public static int standard = 0x7f07008e;
    public static int wide = 0x7f07008f;
  }
  public static final class string {
    public static int common_google_play_services_enable_button = 0x7f110007;
    public static int common_google_play_services_enable_text = 0x7f110008;
    public static int common_google_play_services_enable_title = 0x7f110009;
    public static int common_google_play_services_install_button = 0x7f11000a;
    public static int common_google_play_services_install_text = 0x7f11000b;
    public static int common_google_play_services_install_title = 0x7f11000c;
    public static int common_google_play_services_notification_channel_name = 0x7f11000d;
    public static int common_google_play_services_notification_ticker = 0x7f11000e;
    public static int common_google_play_services_unsupported_text = 0x7f11000f;
    public static int common_google_play_services_update_button = 0x7f110010;
    public static int common_google_play_services_update_text = 0x7f110011;
    public static int common_google_play_services_update_title = 0x7f110012;
    public static int common_google_play_services_updating_text = 0x7f110013;
    public static int common_google_play_services_wear_update_text = 0x7f110014;
    public static int common_open_on_phone = 0x7f110015;
    public static int common_signin_button_text = 0x7f110016;
    public static int common_signin_button_text_long = 0x7f110017;
  }
  public static final class styleable {
    public static int[] LoadingImageView = { 0x7f010000, 0x7f010001, 0x7f010002 };
    public static int LoadingImageView_circleCrop = 2;
    public static int LoadingImageView_imageAspectRatio = 1;
    public static int LoadingImageView_imageAspectRatioAdjust = 0;
    public static int[] SignInButton = { 0x7f010003, 0x7f010004, 0x7f010005 };
    public static int SignInButton_buttonSize = 0;
    public static int SignInButton_colorScheme = 1;
    public static int SignInButton_scopeUris = 2;
  }
}
