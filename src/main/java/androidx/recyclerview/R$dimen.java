/*
 * Holds static int resource identifiers for three fast-scroll dimension values.
 */
package androidx.recyclerview;

public abstract class R$dimen {
    public static int fastscroll_default_thickness = 0x7f05002c;
    public static int fastscroll_margin = 0x7f05002d;
    public static int fastscroll_minimum_range = 0x7f05002e;
}
