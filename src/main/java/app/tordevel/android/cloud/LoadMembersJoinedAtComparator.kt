/*
 * Orders member JSON rows by their joined_at text, compared as strings, earliest text first.
 */
package app.tordevel.android.cloud

import kotlinx.serialization.json.JsonObject

class LoadMembersJoinedAtComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(MemoryRepository.string(a, "joined_at"), MemoryRepository.string(b, "joined_at"))
}
