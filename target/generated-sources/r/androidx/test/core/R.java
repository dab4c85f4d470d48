package androidx.test.core;

public final class R {
  public static final class style {
    public static int WhiteBackgroundDialogTheme = 0x7f120000;
    public static int WhiteBackgroundTheme = 0x7f120001;
  }
}
