/*
 * Holds one method, m, which takes no arguments and does nothing.
 */
package app.tordevel.android

object ExternalSyntheticApiModelOutline1 {
    public fun m() {
    }
}
