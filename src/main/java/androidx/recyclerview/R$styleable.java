/*
 * Pairs an array of attribute identifiers with int constants giving each attribute's position in
 * that array.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    /**
     * Entry order matters: each index constant below is a position in this array, so reordering
     * entries would misalign them.
     */
    public static int[] RecyclerView = {0x010100c4, 0x010100eb, 0x010100f1, 0x7f020016, 0x7f020017, 0x7f020018, 0x7f020019, 0x7f02001a, 0x7f020033, 0x7f020045, 0x7f02005b, 0x7f020066};
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * Index 0 makes orientation the first entry, since the constants are not declared in index
     * order.
     */
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    /**
     * Index 10 selects the eleventh of the twelve entries.
     */
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
}
