package com.google.android.gms.cast;

public final class R {
  public static final class drawable {
    public static int cast_ic_notification_0 = 0x7f08007b;
    public static int cast_ic_notification_1 = 0x7f08007c;
    public static int cast_ic_notification_2 = 0x7f08007d;
    public static int cast_ic_notification_connecting = 0x7f08007e;
    public static int cast_ic_notification_on = 0x7f080083;
  }
  public static final class id {
    public static int cast_notification_id = 0x7f070001;
  }
  public static final class string {
    public static int cast_dynamic_group_name_format = 0x7f110001;
    public static int cast_notification_connected_message = 0x7f110002;
    public static int cast_notification_connecting_message = 0x7f110003;
    public static int cast_notification_default_channel_name = 0x7f110004;
    public static int cast_notification_disconnect = 0x7f110005;
  }
}
