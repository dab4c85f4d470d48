package androidx.media3.exoplayer;

public final class R {
  public static final class string {
    public static int exo_download_completed = 0x7f110097;
    public static int exo_download_description = 0x7f110098;
    public static int exo_download_downloading = 0x7f110099;
    public static int exo_download_failed = 0x7f11009a;
    public static int exo_download_notification_channel_name = 0x7f11009b;
    public static int exo_download_paused = 0x7f11009c;
    public static int exo_download_paused_for_network = 0x7f11009d;
    public static int exo_download_paused_for_wifi = 0x7f11009e;
    public static int exo_download_removing = 0x7f11009f;
  }
}
