package androidx.compose.ui;

public final class R {
  public static final class color {
    public static int vector_tint_color = 0x7f060098;
    public static int vector_tint_theme_color = 0x7f060099;
  }
  public static final class id {
    public static int accessibility_custom_action_0 = 0x7f07003e;
    public static int accessibility_custom_action_1 = 0x7f07003f;
    public static int accessibility_custom_action_10 = 0x7f070040;
    public static int accessibility_custom_action_11 = 0x7f070041;
    public static int accessibility_custom_action_12 = 0x7f070042;
    public static int accessibility_custom_action_13 = 0x7f070043;
    public static int accessibility_custom_action_14 = 0x7f070044;
    public static int accessibility_custom_action_15 = 0x7f070045;
    public static int accessibility_custom_action_16 = 0x7f070046;
    public static int accessibility_custom_action_17 = 0x7f070047;
    public static int accessibility_custom_action_18 = 0x7f070048;
    public static int accessibility_custom_action_19 = 0x7f070049;
    public static int accessibility_custom_action_2 = 0x7f07004a;
    public static int accessibility_custom_action_20 = 0x7f07004b;
    public static int accessibility_custom_action_21 = 0x7f07004c;
    public static int accessibility_custom_action_22 = 0x7f07004d;
    public static int accessibility_custom_action_23 = 0x7f07004e;
    public static int accessibility_custom_action_24 = 0x7f07004f;
    public static int accessibility_custom_action_25 = 0x7f070050;
    public static int accessibility_custom_action_26 = 0x7f070051;
    public static int accessibility_custom_action_27 = 0x7f070052;
    public static int accessibility_custom_action_28 = 0x7f070053;
    public static int accessibility_custom_action_29 = 0x7f070054;
    public static int accessibility_custom_action_3 = 0x7f070055;
    public static int accessibility_custom_action_30 = 0x7f070056;
    public static int accessibility_custom_action_31 = 0x7f070057;
    public static int accessibility_custom_action_4 = 0x7f070058;
    public static int accessibility_custom_action_5 = 0x7f070059;
    public static int accessibility_custom_action_6 = 0x7f07005a;
    public static int accessibility_custom_action_7 = 0x7f07005b;
    public static int accessibility_custom_action_8 = 0x7f07005c;
    public static int accessibility_custom_action_9 = 0x7f07005d;
    public static int androidx_compose_ui_view_composition_context = 0x7f070084;
    public static int compose_view_saveable_id_tag = 0x7f070085;
    public static int consume_window_insets_tag = 0x7f070086;
    public static int hide_in_inspector_tag = 0x7f070087;
    public static int inspection_slot_table_set = 0x7f070088;
    public static int wrapped_composition_tag = 0x7f070089;
  }
  public static final class string {
    public static int close_drawer = 0x7f110100;
    public static int close_sheet = 0x7f110101;
    public static int default_error_message = 0x7f110102;
    public static int default_popup_window_title = 0x7f110103;
    public static int dropdown_menu = 0x7f110104;
    public static int in_progress = 0x7f110105;
    public static int indeterminate = 0x7f110106;
    public static int navigation_menu = 0x7f110107;
    public static int not_selected = 0x7f110108;
    public static int range_end = 0x7f110109;
    public static int range_start = 0x7f11010a;
    public static int selected = 0x7f11010b;
    public static int state_empty = 0x7f11010c;
    public static int state_off = 0x7f11010d;
    public static int state_on = 0x7f11010e;
    public static int switch_role = 0x7f11010f;
    public static int tab = 0x7f110110;
    public static int template_percent = 0x7f110111;
  }
  public static final class style {
    public static int DialogWindowTheme = 0x7f1201a5;
    public static int FloatingDialogTheme = 0x7f1201a6;
    public static int FloatingDialogWindowTheme = 0x7f1201a7;
  }
}
