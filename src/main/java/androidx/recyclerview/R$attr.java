/*
 * Holds one static int resource identifier for a style attribute.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 0x7f02003f;
}
