package androidx.recyclerview;

public final class R {
  public static final class attr {
    public static int fastScrollEnabled = 0x7f01004b;
    public static int fastScrollHorizontalThumbDrawable = 0x7f01004e;
    public static int fastScrollHorizontalTrackDrawable = 0x7f01004f;
    public static int fastScrollVerticalThumbDrawable = 0x7f01004c;
    public static int fastScrollVerticalTrackDrawable = 0x7f01004d;
    public static int layoutManager = 0x7f010047;
    public static int recyclerViewStyle = 0x7f010046;
    public static int reverseLayout = 0x7f010049;
    public static int spanCount = 0x7f010048;
    public static int stackFromEnd = 0x7f01004a;
  }
  public static final class dimen {
    public static int fastscroll_default_thickness = 0x7f0c0038;
    public static int fastscroll_margin = 0x7f0c0039;
    public static int fastscroll_minimum_range = 0x7f0c003a;
    public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0c003b;
    public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0c003c;
    public static int item_touch_helper_swipe_escape_velocity = 0x7f0c003d;
  }
  public static final class id {
    public static int item_touch_helper_previous_elevation = 0x7f07000f;
  }
  public static final class styleable {
    public static int[] RecyclerView = { 0x010100c4, 0x010100eb, 0x010100f1, 0x7f010047, 0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d, 0x7f01004e, 0x7f01004f };
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 7;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 10;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 11;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 8;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 9;
    public static int RecyclerView_layoutManager = 3;
    public static int RecyclerView_reverseLayout = 5;
    public static int RecyclerView_spanCount = 4;
    public static int RecyclerView_stackFromEnd = 6;
  }
}
