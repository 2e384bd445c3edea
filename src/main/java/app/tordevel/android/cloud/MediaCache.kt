/*
 * Fetches media files and avatars for the signed-in user into the app's cache directory and hands
 * them back as local files, or null when none can be had. Each method first returns an existing
 * non-empty file under its final name, then needs a current access token, then runs the HTTP GET
 * on the IO dispatcher. The body goes to a temporary file that is moved under the final name only
 * after its length checks pass, so a non-empty file there counts as a complete hit. Any failure is
 * caught, the temporary file removed, and null returned.
 */
package app.tordevel.android.cloud

import android.content.Context
import io.github.jan.supabase.auth.auth
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaCache {
    private val SUPABASE_URL = TordevelCloud.backendUrl
    /**
     * Sent as the apikey header on avatar requests only.
     */
    private const val SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

    suspend fun preview(context: Context, memoryId: String, item: CloudMomentItem): File? {
        // Prefers the preview key and falls back to the original key; with neither there is
        // nothing to fetch.
        val key = item.previewKey ?: item.originalKey ?: return null
        val outputDirectory = File(context.cacheDir, "tordevel-previews").apply { mkdirs() }
        val output = File(outputDirectory, "${item.id}.preview")
        // A cached hit is served before the token check, so it works without a session.
        if (output.exists() && output.length() > 0) return output
        // Without a current session token no request is made.
        val token = TordevelCloud.client.auth.currentAccessTokenOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            // Written beside the cache first, so a broken or concurrent transfer never stands where
            // a hit is looked for.
            val temporary = File(outputDirectory, "${UUID.randomUUID()}.download")
            runCatching {
                val query = "memoryId=${URLEncoder.encode(memoryId, StandardCharsets.UTF_8.toString())}&key=${URLEncoder.encode(key, StandardCharsets.UTF_8.toString())}"
                val connection = URL("${TordevelCloud.mediaUrl}/v1/media?$query").openConnection() as HttpURLConnection
                connection.setRequestProperty("Authorization", "Bearer $token")
                // Connect waits up to 15 s and each read up to 30 s.
                connection.connectTimeout = 15000
                connection.readTimeout = 30000
                connection.inputStream.use { input -> temporary.outputStream().use { stream -> input.copyTo(stream) } }
                // A transfer that ends short of its announced length is not kept.
                if (connection.contentLengthLong > 0L && temporary.length() != connection.contentLengthLong) error("Incomplete download")
                // A failed rename becomes a failure, so the onFailure step deletes the temporary
                // file.
                if (!temporary.renameTo(output)) error("Download not kept")
                connection.disconnect()
                output
            }.onFailure { temporary.delete() }.getOrNull()
        }
    }

    /**
     * Uses the reverse key order of preview, so the original wins when both exist.
     */
    suspend fun original(context: Context, memoryId: String, item: CloudMomentItem): File? {
        val key = item.originalKey ?: item.previewKey ?: return null
        // Takes the text after the last dot, lowercased, if it is 2 to 5 letters or digits:
        // "a/IMG.JPEG" gives "jpeg", while "clip.backup1" (7 chars) or a key with no dot gives
        // "bin".
        val extension = key.substringAfterLast('.', "bin").lowercase().takeIf { it.matches(Regex("[a-z0-9]{2,5}")) } ?: "bin"
        return downloadR2(context, memoryId, item.id, key, extension)
    }

    suspend fun avatar(context: Context, userId: String?, path: String?): File? {
        if (userId.isNullOrBlank() || path.isNullOrBlank()) return null
        val directory = File(context.cacheDir, "tordevel-avatars").apply(File::mkdirs)
        // The file is named by user id alone, so a cached avatar is returned whatever path is
        // asked for.
        val output = File(directory, "$userId.jpg")
        if (output.exists() && output.length() > 0) return output
        val token = TordevelCloud.client.auth.currentAccessTokenOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            // Written beside the cache first, so a broken or concurrent transfer never stands where
            // a hit is looked for.
            val temporary = File(directory, "${UUID.randomUUID()}.download")
            runCatching {
                // Encodes each segment but keeps the slashes: "u1/my pic.jpg" becomes
                // "u1/my+pic.jpg".
                val encodedPath = path.split('/').joinToString("/") { URLEncoder.encode(it, StandardCharsets.UTF_8.toString()) }
                val connection = URL("$SUPABASE_URL/storage/v1/object/authenticated/tordevel-avatars/$encodedPath").openConnection() as HttpURLConnection
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("apikey", SUPABASE_KEY)
                connection.inputStream.use { input -> temporary.outputStream().use { stream -> input.copyTo(stream) } }
                // A transfer that ends short of its announced length is not kept.
                if (connection.contentLengthLong > 0L && temporary.length() != connection.contentLengthLong) error("Incomplete download")
                if (!temporary.renameTo(output)) error("Download not kept")
                connection.disconnect()
                output
            }.onFailure { temporary.delete() }.getOrNull()
        }
    }

    /**
     * Shared cache of full media, one file per item id and suffix; the temporary name is fixed per
     * item rather than random.
     */
    suspend fun downloadR2(
        context: Context,
        memoryId: String,
        itemId: String,
        key: String,
        suffix: String
    ): File? {
        val directory = File(context.cacheDir, "tordevel-media").apply { mkdirs() }
        val output = File(directory, "$itemId.$suffix")
        if (output.exists() && output.length() > 0) return output
        val token = TordevelCloud.client.auth.currentAccessTokenOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val query = "memoryId=${URLEncoder.encode(memoryId, StandardCharsets.UTF_8.toString())}&key=${URLEncoder.encode(key, StandardCharsets.UTF_8.toString())}"
                val connection = URL("${TordevelCloud.mediaUrl}/v1/media?$query").openConnection() as HttpURLConnection
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.connectTimeout = 15000
                // Reads may wait up to 120 s, four times the preview limit, for larger originals.
                connection.readTimeout = 120000
                // A non-2xx status fails before any body is read.
                if (connection.responseCode !in 200..299) error("Media download failed")
                // Download into a temporary file first so a broken transfer never looks like a cached file
                val temporary = File(directory, "$itemId.$suffix.download")
                // Clears a leftover from an earlier attempt with the same fixed name.
                temporary.delete()
                connection.inputStream.use { input -> temporary.outputStream().use { stream -> input.copyTo(stream) } }
                val expectedLength = connection.contentLengthLong
                // Rejects an empty body always, and a short one when the server announced a
                // length; with no length (-1) only emptiness is checked.
                if (temporary.length() <= 0L || (expectedLength > 0L && temporary.length() != expectedLength)) {
                    temporary.delete()
                    error("Incomplete media download")
                }
                if (output.exists()) output.delete()
                // If the rename fails, the bytes are copied over the final file and the temporary
                // one removed.
                if (!temporary.renameTo(output)) {
                    temporary.copyTo(output, overwrite = true)
                    temporary.delete()
                }
                connection.disconnect()
                output
            }.onFailure {
                // The temporary file is rebuilt by name because it is declared inside the block;
                // an empty final file is also removed so it never reads as a hit.
                File(directory, "$itemId.$suffix.download").delete()
                if (output.length() == 0L) output.delete()
            }.getOrNull()
        }
    }
}
