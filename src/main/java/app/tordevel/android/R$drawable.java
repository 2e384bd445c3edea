package app.tordevel.android;

public abstract class R$drawable {
    /**
     * These are ids, not drawables; load them through Resources before drawing.
     */
    public static int tordevel_brand_background = 0x7f060058;
    public static int tordevel_brand_mark = 0x7f060059;
}
