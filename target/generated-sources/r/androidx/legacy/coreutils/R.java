package androidx.legacy.coreutils;

public final class R {
  public static final class attr {
    public static int alpha = 0x7f01008d;
    public static int font = 0x7f010097;
    public static int fontProviderAuthority = 0x7f01008f;
    public static int fontProviderCerts = 0x7f010092;
    public static int fontProviderFetchStrategy = 0x7f010093;
    public static int fontProviderFetchTimeout = 0x7f010094;
    public static int fontProviderPackage = 0x7f010090;
    public static int fontProviderQuery = 0x7f010091;
    public static int fontStyle = 0x7f010096;
    public static int fontVariationSettings = 0x7f010099;
    public static int fontWeight = 0x7f010098;
    public static int ttcIndex = 0x7f01009a;
  }
  public static final class color {
    public static int notification_action_color_filter = 0x7f06003b;
    public static int notification_icon_bg_color = 0x7f060040;
    public static int ripple_material_light = 0x7f060075;
    public static int secondary_text_default_material_light = 0x7f060076;
  }
  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 0x7f0c0064;
    public static int compat_button_inset_vertical_material = 0x7f0c0065;
    public static int compat_button_padding_horizontal_material = 0x7f0c0066;
    public static int compat_button_padding_vertical_material = 0x7f0c0067;
    public static int compat_control_corner_material = 0x7f0c0068;
    public static int compat_notification_large_icon_max_height = 0x7f0c0069;
    public static int compat_notification_large_icon_max_width = 0x7f0c006a;
    public static int notification_action_icon_size = 0x7f0c006b;
    public static int notification_action_text_size = 0x7f0c006c;
    public static int notification_big_circle_margin = 0x7f0c006d;
    public static int notification_content_margin_start = 0x7f0c0061;
    public static int notification_large_icon_height = 0x7f0c006e;
    public static int notification_large_icon_width = 0x7f0c006f;
    public static int notification_main_column_padding_top = 0x7f0c0062;
    public static int notification_media_narrow_margin = 0x7f0c0063;
    public static int notification_right_icon_size = 0x7f0c0070;
    public static int notification_right_side_padding_top = 0x7f0c0071;
    public static int notification_small_icon_background_padding = 0x7f0c0072;
    public static int notification_small_icon_size_as_large = 0x7f0c0073;
    public static int notification_subtext_size = 0x7f0c0074;
    public static int notification_top_pad = 0x7f0c0075;
    public static int notification_top_pad_large_text = 0x7f0c0076;
  }
  public static final class drawable {
    public static int notification_action_background = 0x7f0801ac;
    public static int notification_bg = 0x7f0801ad;
    public static int notification_bg_low = 0x7f0801ae;
    public static int notification_bg_low_normal = 0x7f0801b0;
    public static int notification_bg_low_pressed = 0x7f0801b1;
    public static int notification_bg_normal = 0x7f0801b2;
    public static int notification_bg_normal_pressed = 0x7f0801b3;
    public static int notification_icon_background = 0x7f0801b4;
    public static int notification_template_icon_bg = 0x7f080214;
    public static int notification_template_icon_low_bg = 0x7f080215;
    public static int notification_tile_bg = 0x7f0801b6;
    public static int notify_panel_notification_icon_bg = 0x7f0801b7;
  }
  public static final class id {
    public static int action_container = 0x7f07016f;
    public static int action_divider = 0x7f070176;
    public static int action_image = 0x7f070170;
    public static int action_text = 0x7f070171;
    public static int actions = 0x7f07017f;
    public static int async = 0x7f0700a4;
    public static int blocking = 0x7f0700a5;
    public static int chronometer = 0x7f07017b;
    public static int forever = 0x7f0700a6;
    public static int icon = 0x7f0700cf;
    public static int icon_group = 0x7f070180;
    public static int info = 0x7f07017c;
    public static int italic = 0x7f0700a7;
    public static int line1 = 0x7f07005e;
    public static int line3 = 0x7f07005f;
    public static int normal = 0x7f0700a8;
    public static int notification_background = 0x7f07017d;
    public static int notification_main_column = 0x7f070178;
    public static int notification_main_column_container = 0x7f070177;
    public static int right_icon = 0x7f07017e;
    public static int right_side = 0x7f070179;
    public static int tag_transition_group = 0x7f070069;
    public static int tag_unhandled_key_event_manager = 0x7f07006a;
    public static int tag_unhandled_key_listeners = 0x7f07006b;
    public static int text = 0x7f07006d;
    public static int text2 = 0x7f07006e;
    public static int time = 0x7f07017a;
    public static int title = 0x7f07006f;
  }
  public static final class integer {
    public static int status_bar_notification_info_maxnum = 0x7f0a000a;
  }
  public static final class layout {
    public static int notification_action = 0x7f02003f;
    public static int notification_action_tombstone = 0x7f020040;
    public static int notification_template_custom_big = 0x7f020047;
    public static int notification_template_icon_group = 0x7f020048;
    public static int notification_template_part_chronometer = 0x7f02004c;
    public static int notification_template_part_time = 0x7f02004d;
  }
  public static final class string {
    public static int status_bar_notification_info_overflow = 0x7f1100a7;
  }
  public static final class style {
    public static int TextAppearance_Compat_Notification = 0x7f120043;
    public static int TextAppearance_Compat_Notification_Info = 0x7f120044;
    public static int TextAppearance_Compat_Notification_Line2 = 0x7f120049;
    public static int TextAppearance_Compat_Notification_Time = 0x7f120045;
    public static int TextAppearance_Compat_Notification_Title = 0x7f120046;
    public static int Widget_Compat_NotificationActionContainer = 0x7f120047;
    public static int Widget_Compat_NotificationActionText = 0x7f120048;
  }
  public static final class styleable {
    public static int[] ColorStateListItem = { 0x010101a5, 0x0101031f, 0x7f01008d, 0x7f01008e };
    public static int ColorStateListItem_alpha = 2;
    public static int ColorStateListItem_android_alpha = 1;
    public static int ColorStateListItem_android_color = 0;
    public static int[] FontFamily = { 0x7f01008f, 0x7f010090, 0x7f010091, 0x7f010092, 0x7f010093, 0x7f010094, 0x7f010095 };
    public static int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f010096, 0x7f010097, 0x7f010098, 0x7f010099, 0x7f01009a };
    public static int FontFamilyFont_android_font = 0;
    public static int FontFamilyFont_android_fontStyle = 2;
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    public static int FontFamilyFont_android_fontWeight = 1;
    public static int FontFamilyFont_android_ttcIndex = 3;
    public static int FontFamilyFont_font = 6;
    public static int FontFamilyFont_fontStyle = 5;
    public static int FontFamilyFont_fontVariationSettings = 8;
    public static int FontFamilyFont_fontWeight = 7;
    public static int FontFamilyFont_ttcIndex = 9;
    public static int FontFamily_fontProviderAuthority = 0;
    public static int FontFamily_fontProviderCerts = 3;
    public static int FontFamily_fontProviderFetchStrategy = 4;
    public static int FontFamily_fontProviderFetchTimeout = 5;
    public static int FontFamily_fontProviderPackage = 1;
    public static int FontFamily_fontProviderQuery = 2;
    public static int[] GradientColor = { 0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513 };
    public static int[] GradientColorItem = { 0x010101a5, 0x01010514 };
    public static int GradientColorItem_android_color = 0;
    public static int GradientColorItem_android_offset = 1;
    public static int GradientColor_android_centerColor = 7;
    public static int GradientColor_android_centerX = 3;
    public static int GradientColor_android_centerY = 4;
    public static int GradientColor_android_endColor = 1;
    public static int GradientColor_android_endX = 10;
    public static int GradientColor_android_endY = 11;
    public static int GradientColor_android_gradientRadius = 5;
    public static int GradientColor_android_startColor = 0;
    public static int GradientColor_android_startX = 8;
    public static int GradientColor_android_startY = 9;
    public static int GradientColor_android_tileMode = 6;
    public static int GradientColor_android_type = 2;
  }
}
