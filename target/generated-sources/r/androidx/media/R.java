package androidx.media;

public final class R {
  public static final class color {
    public static int notification_material_background_media_default_color = 0x7f06001d;
    public static int primary_text_default_material_dark = 0x7f06001e;
    public static int secondary_text_default_material_dark = 0x7f06001f;
  }
  public static final class id {
    public static int action0 = 0x7f070172;
    public static int action_divider = 0x7f070176;
    public static int cancel_action = 0x7f070173;
    public static int chronometer = 0x7f07017b;
    public static int end_padder = 0x7f070181;
    public static int icon = 0x7f0700cf;
    public static int info = 0x7f07017c;
    public static int line1 = 0x7f07005e;
    public static int line3 = 0x7f07005f;
    public static int media_actions = 0x7f070175;
    public static int media_controller_compat_view_tag = 0x7f07000e;
    public static int notification_main_column = 0x7f070178;
    public static int notification_main_column_container = 0x7f070177;
    public static int right_side = 0x7f070179;
    public static int status_bar_latest_event_content = 0x7f070174;
    public static int text = 0x7f07006d;
    public static int text2 = 0x7f07006e;
    public static int time = 0x7f07017a;
    public static int title = 0x7f07006f;
  }
  public static final class integer {
    public static int cancel_button_image_alpha = 0x7f0a0002;
  }
  public static final class layout {
    public static int notification_media_action = 0x7f020041;
    public static int notification_media_cancel_action = 0x7f020042;
    public static int notification_template_big_media = 0x7f020043;
    public static int notification_template_big_media_custom = 0x7f020044;
    public static int notification_template_big_media_narrow = 0x7f020045;
    public static int notification_template_big_media_narrow_custom = 0x7f020046;
    public static int notification_template_lines_media = 0x7f020049;
    public static int notification_template_media = 0x7f02004a;
    public static int notification_template_media_custom = 0x7f02004b;
  }
  public static final class style {
    public static int TextAppearance_Compat_Notification_Info_Media = 0x7f12000c;
    public static int TextAppearance_Compat_Notification_Line2_Media = 0x7f120010;
    public static int TextAppearance_Compat_Notification_Media = 0x7f12000d;
    public static int TextAppearance_Compat_Notification_Time_Media = 0x7f12000e;
    public static int TextAppearance_Compat_Notification_Title_Media = 0x7f12000f;
  }
}
