package androidx.fragment;

public final class R {
  public static final class anim {
    public static int fragment_fast_out_extra_slow_in = 0x7f030018;
  }
  public static final class animator {
    public static int fragment_close_enter = 0x7f040000;
    public static int fragment_close_exit = 0x7f040001;
    public static int fragment_fade_enter = 0x7f040002;
    public static int fragment_fade_exit = 0x7f040003;
    public static int fragment_open_enter = 0x7f040004;
    public static int fragment_open_exit = 0x7f040005;
  }
  public static final class id {
    public static int fragment_container_view_tag = 0x7f070071;
    public static int special_effects_controller_view_tag = 0x7f070072;
    public static int visible_removing_fragment_view_tag = 0x7f070073;
  }
  public static final class styleable {
    public static int[] Fragment = { 0x01010003, 0x010100d0, 0x010100d1 };
    public static int[] FragmentContainerView = { 0x01010003, 0x010100d1 };
    public static int FragmentContainerView_android_name = 0;
    public static int FragmentContainerView_android_tag = 1;
    public static int Fragment_android_id = 1;
    public static int Fragment_android_name = 0;
    public static int Fragment_android_tag = 2;
  }
}
