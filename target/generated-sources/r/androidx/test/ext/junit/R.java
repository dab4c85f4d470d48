package androidx.test.ext.junit;

public final class R {
  public static final class id {
    public static int view_tree_lifecycle_owner = 0x7f07007f;
  }
  public static final class style {
    public static int WhiteBackgroundDialogTheme = 0x7f120000;
    public static int WhiteBackgroundTheme = 0x7f120001;
  }
}
