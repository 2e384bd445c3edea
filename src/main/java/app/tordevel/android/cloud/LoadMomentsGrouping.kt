/*
 * Groups JSON rows by moment_id text for Grouping calls such as eachCount or fold; each call
 * iterates the source again.
 */
package app.tordevel.android.cloud

import kotlinx.serialization.json.JsonObject

class LoadMomentsGrouping(
    private val source: Iterable<JsonObject>,
) : Grouping<JsonObject, String> {
    override fun sourceIterator(): Iterator<JsonObject> = source.iterator()

    override fun keyOf(element: JsonObject): String = MemoryRepository.string(element, "moment_id")
}
