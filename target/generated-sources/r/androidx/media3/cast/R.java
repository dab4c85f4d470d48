package androidx.media3.cast;

public final class R {
  public static final class color {
    public static int dialog_color_primary = 0x7f060031;
    public static int dialog_color_primary_dark = 0x7f060032;
    public static int media_route_button_background = 0x7f060033;
  }
  public static final class drawable {
    public static int media_route_button_connected = 0x7f08018c;
    public static int media_route_button_disconnected = 0x7f08018d;
  }
  public static final class id {
    public static int media_route_button = 0x7f070130;
  }
  public static final class layout {
    public static int media_route_button_view = 0x7f02002f;
  }
  public static final class string {
    public static int media_route_button_connected = 0x7f110069;
    public static int media_route_button_connecting = 0x7f11006a;
    public static int media_route_button_disconnected = 0x7f11006b;
  }
  public static final class style {
    public static int AppThemeDialog = 0x7f120022;
  }
}
