/*
 * Reads and writes the signed-in user's profile, memories, moments, moment items, members, media
 * assets and invitations through the shared Supabase client, turning loosely typed JSON rows into
 * the app's Cloud model objects. Most methods first look up the current auth user and throw
 * IllegalStateException("Not signed in") before sending any request when there is none. Loaders
 * fetch whole tables or filtered sets, then join them in memory with maps keyed by id, and the
 * string helpers at the end absorb missing or null columns. Media items share their id with their
 * media_assets row, which is how the loaders find preview and original keys.
 */
package app.tordevel.android.cloud

import android.content.Context
import android.net.Uri

import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stateless singleton, so every call goes straight to the shared client and nothing is cached
 * between calls.
 */
object MemoryRepository {
    suspend fun loadProfile(): CloudProfile {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        val row = TordevelCloud.client.from("profiles")
            .select {
                filter { eq("id", user.id) }
            }
            .decodeList<JsonObject>()
            .firstOrNull()
        // The auth metadata name is only a fallback, used when the profile row is absent or its
        // display_name is blank.
        val fallback = user.userMetadata?.get("full_name")
            ?.jsonPrimitive
            ?.contentOrNull
            ?.takeIf { it.isNotBlank() }
        // Name precedence, for example: a row with display_name " " and metadata full_name "Ana"
        // yields "Ana"; with neither, the literal default is used.
        return CloudProfile(
            user.id,
            row?.optionalString("display_name")?.takeIf { it.isNotBlank() } ?: fallback ?: "Tordevel user",
            row?.optionalString("avatar_path"),
        )
    }

    /**
     * The name is trimmed before saving, and since loadProfile treats a blank name as missing,
     * saving only spaces brings back the fallback name.
     */
    suspend fun updateProfile(displayName: String) {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        TordevelCloud.client.from("profiles").update(
            buildJsonObject {
                put("display_name", displayName.trim())
            }
        ) {
            filter { eq("id", user.id) }
        }
    }

    /**
     * Sums the stored bytes of every live media asset in the user's own live memories, returning
     * that total with the memory count.
     */
    suspend fun loadStorageUsage(): CloudStorageUsage {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        val memories = TordevelCloud.client.from("memories")
            .select {
                filter {
                    eq("owner_id", user.id)
                    exact("deleted_at", null)
                }
            }
            .decodeList<JsonObject>()
        var bytes = 0L
        // Issues one media_assets query per memory, so the number of requests grows with the
        // number of memories.
        memories.forEach { memory ->
            val assets = TordevelCloud.client.from("media_assets")
                .select {
                    filter {
                        eq("memory_id", memory.string("id"))
                        exact("deleted_at", null)
                    }
                }
                .decodeList<JsonObject>()
            // Sizes are read as strings and parsed, so an absent or non-numeric size adds 0;
            // byte_size "1200" plus preview_byte_size "300" adds 1500.
            assets.forEach { asset ->
                bytes += asset.optionalString("byte_size")?.toLongOrNull() ?: 0L
                bytes += asset.optionalString("preview_byte_size")?.toLongOrNull() ?: 0L
            }
        }
        return CloudStorageUsage(bytes, memories.size)
    }

    suspend fun loadMembers(memoryId: String): List<CloudMember> {
        val members = TordevelCloud.client.from("memory_members")
            .select {
                filter { eq("memory_id", memoryId) }
            }
            .decodeList<JsonObject>()
        // All readable profile rows are fetched unfiltered and indexed by id for the join below.
        val profiles = TordevelCloud.client.from("profiles")
            .select()
            .decodeList<JsonObject>()
            .associateBy { it.string("id") }
        // joined_at is compared as text, so ordering is oldest first only when the timestamps
        // share one ISO-8601 format.
        return members.sortedBy { it.string("joined_at") }.map { member ->
            val userId = member.string("user_id")
            CloudMember(
                userId,
                profiles[userId]?.optionalString("display_name") ?: "Tordevel user",
                member.string("role"),
                member.string("joined_at"),
                profiles[userId]?.optionalString("avatar_path"),
            )
        }
    }

    /**
     * Updates whichever memories row has this id; no signed-in check is made on the client side.
     */
    suspend fun renameMemory(memoryId: String, title: String) {
        TordevelCloud.client.from("memories").update(
            buildJsonObject {
                put("title", title)
            }
        ) {
            filter { eq("id", memoryId) }
        }
    }

    suspend fun updateMember(memoryId: String, userId: String, role: String) {
        TordevelCloud.client.from("memory_members").update(
            buildJsonObject {
                put("role", role)
            }
        ) {
            // Both filters together narrow the change to a single membership, this user in this
            // memory.
            filter {
                eq("memory_id", memoryId)
                eq("user_id", userId)
            }
        }
    }

    suspend fun revokeMember(memoryId: String, userId: String) {
        TordevelCloud.client.from("memory_members").delete {
            filter {
                eq("memory_id", memoryId)
                eq("user_id", userId)
            }
        }
    }

    /**
     * Creates a memory owned by the current user and returns the same shape loadMemories would
     * build for it, without reading it back.
     */
    suspend fun createMemory(title: String): CloudMemory {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        // The id and timestamp are made on the device so they can be returned without a second
        // request.
        val id = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        TordevelCloud.client.from("memories").insert(
            buildJsonObject {
                put("id", id)
                put("owner_id", user.id)
                put("title", title)
                put("started_at", now)
                put("created_at", now)
            }
        )
        // The returned role "creator" and count 0 are set locally, not read from the server.
        return CloudMemory(
            id,
            title,
            now,
            null,
            "creator",
            0,
        )
    }

    /**
     * Joins three queries in memory: live memories, the current user's roles per memory, and live
     * moment counts per memory.
     */
    suspend fun loadMemories(): List<CloudMemory> {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        val memories = TordevelCloud.client.from("memories")
            .select {
                filter { exact("deleted_at", null) }
            }
            .decodeList<JsonObject>()
        // Role per memory for this user; a memory with no membership row for them falls back to
        // "follower" below.
        val roles = TordevelCloud.client.from("memory_members")
            .select {
                filter { eq("user_id", user.id) }
            }
            .decodeList<JsonObject>()
            .associate { it.string("memory_id") to it.string("role") }
        val counts = TordevelCloud.client.from("moments")
            .select {
                filter { exact("deleted_at", null) }
            }
            .decodeList<JsonObject>()
            .groupingBy { it.string("memory_id") }
            .eachCount()

        return memories.mapNotNull { row ->
            val id = row.string("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CloudMemory(
                id,
                row.string("title").ifBlank { "Untitled memory" },
                row.string("started_at"),
                row.optionalString("ended_at"),
                roles[id] ?: "follower",
                counts[id] ?: 0,
            )
        }.sortedByDescending {
            // Ordered by end time, or by start time while still open, compared as strings with the
            // newest first.
            it.endedAt ?: it.startedAt
        }
    }

    /**
     * Builds the moment list for one memory with item counts and a cover photo per moment, newest
     * start first.
     */
    suspend fun loadMoments(memoryId: String): List<CloudMoment> {
        val moments = TordevelCloud.client.from("moments")
            .select {
                filter {
                    eq("memory_id", memoryId)
                    exact("deleted_at", null)
                }
            }
            .decodeList<JsonObject>()
        val items = TordevelCloud.client.from("moment_items")
            .select {
                filter {
                    eq("memory_id", memoryId)
                    exact("deleted_at", null)
                }
            }
            .decodeList<JsonObject>()
        val assets = TordevelCloud.client.from("media_assets")
            .select {
                filter { eq("memory_id", memoryId) }
            }
            .decodeList<JsonObject>()
            .associateBy { it.string("id") }
        // Counts include every live item type, while only photos can become the cover.
        val counts = items.groupingBy { it.string("moment_id") }.eachCount()
        val photosByMoment = items
            .filter { it.string("item_type") == "photo" }
            .groupBy { it.string("moment_id") }

        return moments.mapNotNull { row ->
            val id = row.string("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Sorting by item id fixes the list order, so the hash below selects the same photo
            // however the server orders rows.
            val photos = photosByMoment[id].orEmpty().sortedBy { it.string("id") }
            // Stable cover choice: the moment id's hash, read as unsigned, picks a photo.
            val cover = if (photos.isEmpty()) null else {
                // Masking to 32 bits keeps the index non-negative; a hashCode of -1 becomes
                // 4294967295, and with 3 photos that gives index 0.
                photos[((id.hashCode().toLong() and 0xffffffffL) % photos.size).toInt()]
            }
            // Cover lookup works because addMedia gives a media item and its asset row the same
            // id.
            val asset = cover?.string("id")?.let { assets[it] }
            CloudMoment(
                id,
                row.string("title").ifBlank { "Untitled moment" },
                row.string("started_at"),
                row.optionalString("note")?.takeIf { it.isNotBlank() },
                counts[id] ?: 0,
                cover?.string("id"),
                asset?.optionalString("r2_preview_key"),
                asset?.optionalString("r2_original_key"),
            )
        }.sortedByDescending { it.startedAt }
    }

    /**
     * Inserts a moment stamped now and returns it with zero items and no cover, matching what
     * loadMoments would show right after.
     */
    suspend fun createMoment(memoryId: String, title: String, note: String?): CloudMoment {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        val id = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        TordevelCloud.client.from("moments").insert(
            buildJsonObject {
                put("id", id)
                put("memory_id", memoryId)
                put("updated_by", user.id)
                put("title", title)
                // A null note is written as a JSON null.
                put("note", note)
                put("started_at", now)
                put("created_at", now)
                put("updated_at", now)
            }
        )
        return CloudMoment(id, title, now, note, 0, null, null, null)
    }

    /**
     * Lists one moment's live items oldest first, joined with their media keys and the author's
     * avatar.
     */
    suspend fun loadMomentItems(memoryId: String, momentId: String): List<CloudMomentItem> {
        val items = TordevelCloud.client.from("moment_items")
            .select {
                filter {
                    eq("memory_id", memoryId)
                    eq("moment_id", momentId)
                    exact("deleted_at", null)
                }
            }
            .decodeList<JsonObject>()
        val assets = TordevelCloud.client.from("media_assets")
            .select {
                filter { eq("memory_id", memoryId) }
            }
            .decodeList<JsonObject>()
            .associateBy { it.string("id") }
        val profiles = TordevelCloud.client.from("profiles")
            .select()
            .decodeList<JsonObject>()
            .associateBy { it.string("id") }

        return items.sortedBy { it.string("created_at") }.mapNotNull { item ->
            val id = item.string("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Assets are looked up by the item's own id, relying on addMedia's shared id; text
            // notes have no asset, so their keys stay null.
            val asset = assets[id]
            CloudMomentItem(
                id,
                item.string("item_type"),
                item.optionalString("text_content"),
                item.optionalString("caption"),
                item.optionalString("author_id"),
                item.optionalString("author_name"),
                item.optionalString("author_id")
                    ?.let { profiles[it]?.optionalString("avatar_path") },
                item.string("created_at"),
                asset?.optionalString("r2_preview_key"),
                asset?.optionalString("r2_original_key"),
            )
        }
    }

    /**
     * Adds a text item whose sort_order comes from the caller; no position is computed here.
     */
    suspend fun addNote(memoryId: String, momentId: String, text: String, sortOrder: Int) {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        val now = Instant.now().toString()
        TordevelCloud.client.from("moment_items").insert(
            buildJsonObject {
                put("id", UUID.randomUUID().toString())
                put("memory_id", memoryId)
                put("moment_id", momentId)
                put("updated_by", user.id)
                put("item_type", "text")
                put("text_content", text)
                put("author_id", user.id)
                put(
                    "author_name",
                    user.userMetadata?.get("full_name")?.jsonPrimitive?.contentOrNull ?: "Tordevel user"
                )
                put("sort_order", sortOrder)
                put("created_at", now)
                put("updated_at", now)
            }
        )
    }

    /**
     * Order matters: files are uploaded first, then the asset row, then the moment item, so a
     * failed upload writes no rows.
     */
    suspend fun addMedia(
        context: Context,
        memoryId: String,
        momentId: String,
        uri: Uri,
        type: String,
        sortOrder: Int,
    ) {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        val assetId = UUID.randomUUID().toString()
        val now = Instant.now().toString()
        // Only photos get a separate preview upload; other types keep null preview fields.
        val preview = if (type == "photo") {
            CloudMediaUploader.uploadPhotoPreview(context, memoryId, assetId, uri)
        } else null
        val original = CloudMediaUploader.uploadOriginal(context, memoryId, assetId, uri, type)
        // The content resolver's MIME type wins; the per-type default is used only when it returns
        // null.
        val mimeType = context.contentResolver.getType(uri)
            ?: if (type == "photo") "image/jpeg" else if (type == "audio") "audio/mp4" else "video/mp4"
        // The item stores only the last path segment of the upload key, for example "c.mp4" from
        // "a/b/c.mp4".
        val storageIdentifier = original.key.substringAfterLast('/')

        TordevelCloud.client.from("media_assets").insert(
            buildJsonObject {
                put("id", assetId)
                put("memory_id", memoryId)
                put("created_by", user.id)
                put("storage_path", original.key)
                put("media_type", type)
                put("mime_type", mimeType)
                put("byte_size", original.byteSize)
                put("original_uploaded", true)
                put("storage_backend", "r2")
                put("upload_state", "ready")
                put("r2_original_key", original.key)
                put("original_etag", original.etag)
                // Preview columns are set only when a preview exists, so non-photo assets leave
                // them unset.
                if (preview != null) {
                    put("preview_path", preview.key)
                    put("preview_mime_type", "image/jpeg")
                    put("preview_byte_size", preview.byteSize)
                    put("r2_preview_key", preview.key)
                    put("preview_etag", preview.etag)
                }
                put("upload_updated_at", now)
                put("created_at", now)
                put("updated_at", now)
            }
        )

        TordevelCloud.client.from("moment_items").insert(
            buildJsonObject {
                // Reusing assetId as the item id is the link that loadMoments and loadMomentItems
                // use to find this asset.
                put("id", assetId)
                put("memory_id", memoryId)
                put("moment_id", momentId)
                put("updated_by", user.id)
                put("item_type", type)
                put("storage_identifier", storageIdentifier)
                put("author_id", user.id)
                put(
                    "author_name",
                    user.userMetadata?.get("full_name")?.jsonPrimitive?.contentOrNull ?: "Tordevel user"
                )
                put("sort_order", sortOrder)
                put("created_at", now)
                put("updated_at", now)
            }
        )
    }

    /**
     * Calls a database function with the memory id and ignores its result; any checks happen
     * server-side.
     */
    suspend fun openEditSession(memoryId: String) {
        TordevelCloud.client.postgrest.rpc(
            "tordevel_open_memory_edit_session",
            buildJsonObject {
                put("target_memory_id", memoryId)
            }
        )
    }

    /**
     * Same call shape as openEditSession, ending the memory on the server; the caller gets no
     * returned data.
     */
    suspend fun endMemory(memoryId: String) {
        TordevelCloud.client.postgrest.rpc(
            "tordevel_end_memory",
            buildJsonObject {
                put("target_memory_id", memoryId)
            }
        )
    }

    /**
     * Inserts an invitation for the role and returns a join link built from the token the server
     * assigns.
     */
    suspend fun createInvitation(memoryId: String, role: String): String {
        val user = TordevelCloud.client.auth.currentUserOrNull()
            ?: error("Not signed in")
        // The select() block makes the insert return the new row, which is the only way the token
        // is read here.
        return TordevelCloud.client.from("memory_invitations")
            .insert(
                buildJsonObject {
                    put("memory_id", memoryId)
                    put("role", role)
                    put("created_by", user.id)
                }
            ) { select() }
            .decodeList<JsonObject>()
            .firstOrNull()
            ?.string("token")
            ?.let { "https://invite.example/join/$it" }
            ?: error("Invitation unavailable")
    }

    /**
     * Redeems a token through a database function and returns the memory id it grants access to.
     */
    suspend fun acceptInvitation(token: String): String {
        val result = TordevelCloud.client.postgrest.rpc(
            "accept_memory_invitation",
            buildJsonObject {
                put("invitation_token", token)
            }
        )
        // The function's result is read as a list of rows; no row, or a row with a blank
        // memory_id, raises an error.
        val row = result.decodeList<JsonObject>().firstOrNull()
            ?: error("Invitation could not be accepted")
        return row.string("memory_id").ifBlank { error("Invitation does not contain a memory") }
    }

    /**
     * A missing key or a JSON null gives an empty string; a nested object or array makes
     * jsonPrimitive throw.
     */
    fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    /** The same as row.string(key), in the call form that the comparators and groupings use. */
    @JvmName("stringOf")
    fun string(row: JsonObject, key: String): String = row.string(key)

    /**
     * Keeps null for a missing key or JSON null, so callers can tell absent from empty; numbers
     * come back as their text.
     */
    fun JsonObject.optionalString(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
}
