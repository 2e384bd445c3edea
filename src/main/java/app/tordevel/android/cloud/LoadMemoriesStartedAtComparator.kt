/*
 * Sorts memories newest first: swapped arguments put larger startedAt values earlier.
 */
package app.tordevel.android.cloud

class LoadMemoriesStartedAtComparator : Comparator<CloudMemory> {
    override fun compare(a: CloudMemory, b: CloudMemory): Int =
        compareValues(b.startedAt, a.startedAt)
}
