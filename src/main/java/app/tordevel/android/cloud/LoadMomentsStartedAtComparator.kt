/*
 * Sorts moments newest first: swapped arguments put larger startedAt values earlier.
 */
package app.tordevel.android.cloud

class LoadMomentsStartedAtComparator : Comparator<CloudMoment> {
    override fun compare(a: CloudMoment, b: CloudMoment): Int =
        compareValues(b.startedAt, a.startedAt)
}
