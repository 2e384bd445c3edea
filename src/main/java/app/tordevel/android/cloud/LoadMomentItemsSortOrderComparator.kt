/*
 * Orders item rows by numeric sort_order; text that isn't an integer sorts last, so "2" comes
 * before "10" before "x".
 */
package app.tordevel.android.cloud

import kotlinx.serialization.json.JsonObject

class LoadMomentItemsSortOrderComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(MemoryRepository.string(a, "sort_order").toIntOrNull() ?: Int.MAX_VALUE, MemoryRepository.string(b, "sort_order").toIntOrNull() ?: Int.MAX_VALUE)
}
