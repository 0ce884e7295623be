package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int fastScrollEnabled;
        public static int fastScrollHorizontalThumbDrawable;
        public static int fastScrollHorizontalTrackDrawable;
        public static int fastScrollVerticalThumbDrawable;
        public static int fastScrollVerticalTrackDrawable;
        public static int layoutManager;
        public static int recyclerViewStyle;
        public static int reverseLayout;
        public static int spanCount;
        public static int stackFromEnd;
        static {
            fastScrollEnabled                = 0x7f0301d3;
            fastScrollHorizontalThumbDrawable = 0x7f0301d4;
            fastScrollHorizontalTrackDrawable = 0x7f0301d5;
            fastScrollVerticalThumbDrawable   = 0x7f0301d6;
            fastScrollVerticalTrackDrawable   = 0x7f0301d7;
            layoutManager                     = 0x7f03026e;
            recyclerViewStyle                 = 0x7f030397;
            reverseLayout                     = 0x7f03039d;
            spanCount                         = 0x7f0303d6;
            stackFromEnd                      = 0x7f0303e1;
        }
    }

    public static final class dimen {
        private dimen() {}
        public static int fastscroll_default_thickness;
        public static int fastscroll_margin;
        public static int fastscroll_minimum_range;
        public static int item_touch_helper_max_drag_scroll_per_frame;
        public static int item_touch_helper_swipe_escape_max_velocity;
        public static int item_touch_helper_swipe_escape_velocity;
        static {
            fastscroll_default_thickness                 = 0x7f060097;
            fastscroll_margin                            = 0x7f060098;
            fastscroll_minimum_range                     = 0x7f060099;
            item_touch_helper_max_drag_scroll_per_frame  = 0x7f0600a2;
            item_touch_helper_swipe_escape_max_velocity  = 0x7f0600a3;
            item_touch_helper_swipe_escape_velocity       = 0x7f0600a4;
        }
    }

    public static final class id {
        private id() {}
        public static int item_touch_helper_previous_elevation;
        static {
            item_touch_helper_previous_elevation = 0x7f08017f;
        }
    }

    public static final class styleable {
        private styleable() {}
        public static int RecyclerView_android_clipToPadding;
        public static int RecyclerView_android_descendantFocusability;
        public static int RecyclerView_android_orientation;
        public static int RecyclerView_fastScrollEnabled;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable;
        public static int RecyclerView_fastScrollVerticalThumbDrawable;
        public static int RecyclerView_fastScrollVerticalTrackDrawable;
        public static int RecyclerView_layoutManager;
        public static int RecyclerView_reverseLayout;
        public static int RecyclerView_spanCount;
        public static int RecyclerView_stackFromEnd;
        public static int[] RecyclerView;
        static {
            RecyclerView_android_clipToPadding                 = 1;
            RecyclerView_android_descendantFocusability        = 2;
            RecyclerView_android_orientation                   = 0;
            RecyclerView_fastScrollEnabled                     = 3;
            RecyclerView_fastScrollHorizontalThumbDrawable     = 4;
            RecyclerView_fastScrollHorizontalTrackDrawable     = 5;
            RecyclerView_fastScrollVerticalThumbDrawable       = 6;
            RecyclerView_fastScrollVerticalTrackDrawable       = 7;
            RecyclerView_layoutManager                         = 8;
            RecyclerView_reverseLayout                         = 9;
            RecyclerView_spanCount                             = 0xa;
            RecyclerView_stackFromEnd                          = 0xb;
            RecyclerView = new int[]{
                0x010100c4, 0x010100eb, 0x010100f1,
                0x7f0301d3, 0x7f0301d4, 0x7f0301d5, 0x7f0301d6, 0x7f0301d7,
                0x7f03026e, 0x7f03039d, 0x7f0303d6, 0x7f0303e1
            };
        }
    }
}
