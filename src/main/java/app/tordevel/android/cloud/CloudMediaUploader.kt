/*
 * Uploads a memory's media files to the cloud media service. uploadOriginal copies a content Uri
 * into the cache directory, while uploadPhotoPreview first downscales the image and encodes it as
 * JPEG; both then call upload. upload runs three steps: it starts the upload with the signed-in
 * user's access token, PUTs the whole file as part 1 using the returned upload token, and
 * completes the upload with that part's etag. requestJson sends the JSON requests and turns
 * non-2xx replies into exceptions.
 */
package app.tordevel.android.cloud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import io.github.jan.supabase.auth.auth
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object CloudMediaUploader {
    suspend fun uploadOriginal(
        context: Context,
        memoryId: String,
        mediaId: String,
        uri: Uri,
        type: String,
    ): UploadedMedia {
        // When the resolver reports no type, the type string picks a default, so a "photo" becomes
        // image/jpeg and any unknown type becomes video/mp4.
        val mime = context.contentResolver.getType(uri) ?: when (type) {
            "photo" -> "image/jpeg"
            "audio" -> "audio/mp4"
            else -> "video/mp4"
        }
        // Only PNG is detected from the MIME, so an image/webp photo is still named .jpg while
        // being sent with its real MIME.
        val extension = when {
            mime.contains("png") -> "png"
            type == "photo" -> "jpg"
            type == "audio" -> "m4a"
            else -> "mp4"
        }
        // The cache copy is named by mediaId, so a repeat upload of the same media overwrites it,
        // and the file is not deleted here.
        val file = File(context.cacheDir, "$mediaId-original.$extension")
        withContext(Dispatchers.IO) {
            // A Uri that cannot be opened throws to the caller, unlike the preview path.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return upload(file, memoryId, mediaId, "original.$extension", mime, "original")
    }

    suspend fun uploadPhotoPreview(
        context: Context,
        memoryId: String,
        mediaId: String,
        uri: Uri,
    ): UploadedMedia? = withContext(Dispatchers.IO) {
        // Any failure, including a bitmap that cannot be decoded, a network error or a server
        // error, yields null rather than an exception.
        runCatching {
            val bitmap = context.contentResolver.openInputStream(uri)!!.use {
                BitmapFactory.decodeStream(it)
            }
            // Shrink so the longest side is at most 960 px.
            val scale = min(1f, 960f / maxOf(bitmap.width, bitmap.height))
            // A 4000x3000 image gives scale 0.24 and a 960x720 preview; images already within 960
            // px are kept at their size.
            val preview = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt(),
                    (bitmap.height * scale).toInt(),
                    true,
                )
            } else {
                bitmap
            }
            val file = File(context.cacheDir, "$mediaId-preview.jpg")
            file.outputStream().use { output ->
                preview.compress(Bitmap.CompressFormat.JPEG, 68, output)
            }
            // The scaled copy is recycled only when it is a distinct bitmap, so the source is
            // never recycled twice.
            if (preview !== bitmap) preview.recycle()
            bitmap.recycle()
            upload(file, memoryId, mediaId, "preview.jpg", "image/jpeg", "preview")
        }.getOrNull()
    }

    suspend fun upload(
        file: File,
        memoryId: String,
        mediaId: String,
        filename: String,
        mime: String,
        variant: String,
    ): UploadedMedia = withContext(Dispatchers.IO) {
        // Without a session this throws IllegalStateException before any request is sent.
        val accessToken = TordevelCloud.client.auth.currentAccessTokenOrNull()
            ?: error("Not signed in")
        val start = JSONObject()
            .put("memoryId", memoryId)
            .put("mediaId", mediaId)
            .put("filename", filename)
            .put("variant", variant)
            .put("contentType", mime)
            .put("byteSize", file.length())
        val startResponse = requestJson(
            "${TordevelCloud.mediaUrl}/v1/uploads/start",
            "POST",
            accessToken,
            start,
        )
        // The upload token, not the bearer token, authorizes the part and complete calls.
        val uploadToken = startResponse.getString("uploadToken")
        val connection = URL(
            "${TordevelCloud.mediaUrl}/v1/uploads/part?partNumber=1",
        ).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("X-Tordevel-Upload-Token", uploadToken)
        connection.setRequestProperty("Content-Type", "application/octet-stream")
        // The body length is fixed to the file size, so the file streams as one part without being
        // buffered in memory.
        connection.setFixedLengthStreamingMode(file.length())
        file.inputStream().use { input ->
            connection.outputStream.use { output -> input.copyTo(output) }
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        if (connection.responseCode !in 200..299) error("Upload failed")
        val part = JSONObject(response)
        val complete = JSONObject()
            .put("parts", JSONArray().put(
                JSONObject()
                    .put("partNumber", 1)
                    .put("etag", part.getString("etag")),
            ))
        // Only the upload token is sent here, with no Authorization header.
        val result = requestJson(
            "${TordevelCloud.mediaUrl}/v1/uploads/complete",
            "POST",
            null,
            complete,
            uploadToken = uploadToken,
        )
        // Key, etag and size come from the server's complete reply, not from the local file.
        UploadedMedia(
            key = result.getString("key"),
            etag = result.getString("etag"),
            byteSize = result.getLong("byteSize"),
        )
    }

    fun requestJson(
        url: String,
        method: String,
        bearer: String?,
        body: JSONObject,
        uploadToken: String? = null,
    ): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        uploadToken?.let {
            connection.setRequestProperty("X-Tordevel-Upload-Token", it)
        }
        connection.outputStream.use {
            it.write(body.toString().toByteArray(Charsets.UTF_8))
        }
        // On an error status the body is read from errorStream so that the server's message can be
        // reported.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        val response = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (connection.responseCode !in 200..299) {
            // The server's "error" field becomes the exception message, with generic text as the
            // fallback; an error body that is not JSON raises JSONException instead.
            error(JSONObject(response).optString("error", "Cloud upload failed"))
        }
        return JSONObject(response)
    }
}
