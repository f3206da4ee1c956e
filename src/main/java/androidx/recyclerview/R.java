package androidx.recyclerview;

public final class R {
  private R() {}
  public static final class attr {
    private attr() {}
    public static int fastScrollEnabled = 2130968758, fastScrollHorizontalThumbDrawable = 2130968759,
        fastScrollHorizontalTrackDrawable = 2130968760, fastScrollVerticalThumbDrawable = 2130968761,
        fastScrollVerticalTrackDrawable = 2130968762, layoutManager = 2130968803, recyclerViewStyle = 2130968876,
        reverseLayout = 2130968882, spanCount = 2130968914, stackFromEnd = 2130968920;
  }
  public static final class dimen {
    private dimen() {}
    public static int
        fastscroll_default_thickness = 2131165342,
        fastscroll_margin = 2131165343,
        fastscroll_minimum_range = 2131165344,
        item_touch_helper_max_drag_scroll_per_frame = 2131165352,
        item_touch_helper_swipe_escape_max_velocity = 2131165353,
        item_touch_helper_swipe_escape_velocity = 2131165354;
  }
  public static final class id {
    private id() {}
    public static int item_touch_helper_previous_elevation = 2131361991;
  }
  public static final class styleable {
    private styleable() {}
    public static int RecyclerView_android_clipToPadding = 1, RecyclerView_android_descendantFocusability = 2,
        RecyclerView_android_orientation, RecyclerView_fastScrollEnabled = 3,
        RecyclerView_fastScrollHorizontalThumbDrawable = 4, RecyclerView_fastScrollHorizontalTrackDrawable = 5,
        RecyclerView_fastScrollVerticalThumbDrawable = 6, RecyclerView_fastScrollVerticalTrackDrawable = 7,
        RecyclerView_layoutManager = 8, RecyclerView_reverseLayout = 9, RecyclerView_spanCount = 10,
        RecyclerView_stackFromEnd = 11;
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130968758, 2130968759, 2130968760,
        2130968761, 2130968762, 2130968803, 2130968882, 2130968914, 2130968920};
  }
}
