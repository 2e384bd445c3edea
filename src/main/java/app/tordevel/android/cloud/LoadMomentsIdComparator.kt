/*
 * Orders moment rows by id as plain text, so "10" sorts before "9".
 */
package app.tordevel.android.cloud

import kotlinx.serialization.json.JsonObject

class LoadMomentsIdComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(MemoryRepository.string(a, "id"), MemoryRepository.string(b, "id"))
}
