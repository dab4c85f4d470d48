package androidx.compose.material3;

public final class R {
  public static final class integer {
    public static int m3c_window_layout_in_display_cutout_mode = 0x7f0a000e;
  }
  public static final class string {
    public static int m3c_bottom_sheet_collapse_description = 0x7f1100c5;
    public static int m3c_bottom_sheet_dismiss_description = 0x7f1100c6;
    public static int m3c_bottom_sheet_drag_handle_description = 0x7f1100c7;
    public static int m3c_bottom_sheet_expand_description = 0x7f1100c8;
    public static int m3c_bottom_sheet_pane_title = 0x7f1100c9;
    public static int m3c_date_input_headline = 0x7f1100ca;
    public static int m3c_date_input_headline_description = 0x7f1100cb;
    public static int m3c_date_input_invalid_for_pattern = 0x7f1100cc;
    public static int m3c_date_input_invalid_not_allowed = 0x7f1100cd;
    public static int m3c_date_input_invalid_year_range = 0x7f1100ce;
    public static int m3c_date_input_label = 0x7f1100cf;
    public static int m3c_date_input_no_input_description = 0x7f1100d0;
    public static int m3c_date_input_title = 0x7f1100d1;
    public static int m3c_date_picker_headline = 0x7f1100d2;
    public static int m3c_date_picker_headline_description = 0x7f1100d3;
    public static int m3c_date_picker_navigate_to_year_description = 0x7f1100d4;
    public static int m3c_date_picker_no_selection_description = 0x7f1100d5;
    public static int m3c_date_picker_scroll_to_earlier_years = 0x7f1100d6;
    public static int m3c_date_picker_scroll_to_later_years = 0x7f1100d7;
    public static int m3c_date_picker_switch_to_calendar_mode = 0x7f1100d8;
    public static int m3c_date_picker_switch_to_day_selection = 0x7f1100d9;
    public static int m3c_date_picker_switch_to_input_mode = 0x7f1100da;
    public static int m3c_date_picker_switch_to_next_month = 0x7f1100db;
    public static int m3c_date_picker_switch_to_previous_month = 0x7f1100dc;
    public static int m3c_date_picker_switch_to_year_selection = 0x7f1100dd;
    public static int m3c_date_picker_title = 0x7f1100de;
    public static int m3c_date_picker_today_description = 0x7f1100df;
    public static int m3c_date_picker_year_picker_pane_title = 0x7f1100e0;
    public static int m3c_date_range_input_invalid_range_input = 0x7f1100e1;
    public static int m3c_date_range_input_title = 0x7f1100e2;
    public static int m3c_date_range_picker_day_in_range = 0x7f1100e3;
    public static int m3c_date_range_picker_end_headline = 0x7f1100e4;
    public static int m3c_date_range_picker_scroll_to_next_month = 0x7f1100e5;
    public static int m3c_date_range_picker_scroll_to_previous_month = 0x7f1100e6;
    public static int m3c_date_range_picker_start_headline = 0x7f1100e7;
    public static int m3c_date_range_picker_title = 0x7f1100e8;
    public static int m3c_dialog = 0x7f1100e9;
    public static int m3c_dropdown_menu_collapsed = 0x7f1100ea;
    public static int m3c_dropdown_menu_expanded = 0x7f1100eb;
    public static int m3c_dropdown_menu_toggle = 0x7f1100ec;
    public static int m3c_search_bar_search = 0x7f1100ed;
    public static int m3c_snackbar_dismiss = 0x7f1100ee;
    public static int m3c_suggestions_available = 0x7f1100ef;
    public static int m3c_time_picker_am = 0x7f1100f0;
    public static int m3c_time_picker_hour = 0x7f1100f1;
    public static int m3c_time_picker_hour_24h_suffix = 0x7f1100f2;
    public static int m3c_time_picker_hour_selection = 0x7f1100f3;
    public static int m3c_time_picker_hour_suffix = 0x7f1100f4;
    public static int m3c_time_picker_hour_text_field = 0x7f1100f5;
    public static int m3c_time_picker_minute = 0x7f1100f6;
    public static int m3c_time_picker_minute_selection = 0x7f1100f7;
    public static int m3c_time_picker_minute_suffix = 0x7f1100f8;
    public static int m3c_time_picker_minute_text_field = 0x7f1100f9;
    public static int m3c_time_picker_period_toggle_description = 0x7f1100fa;
    public static int m3c_time_picker_pm = 0x7f1100fb;
    public static int m3c_tooltip_long_press_label = 0x7f1100fc;
    public static int m3c_tooltip_pane_description = 0x7f1100fd;
  }
  public static final class style {
    public static int EdgeToEdgeFloatingDialogTheme = 0x7f1201a3;
    public static int EdgeToEdgeFloatingDialogWindowTheme = 0x7f1201a4;
  }
}
