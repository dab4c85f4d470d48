package androidx.compose.foundation;

public final class R {
  public static final class string {
    public static int tooltip_description = 0x7f1100fe;
    public static int tooltip_label = 0x7f1100ff;
  }
}
