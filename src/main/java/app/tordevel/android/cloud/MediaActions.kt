/*
 * Shares or saves a local file for a moment item, using the item's type string to pick its MIME
 * type, extension and media location. share wraps the file in a FileProvider content URI and opens
 * a chooser. save runs on the IO dispatcher and either copies straight into a public folder or,
 * from Android 10, inserts a pending MediaStore entry, writes to it and then publishes it.
 */
package app.tordevel.android.cloud

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaActions {
    fun share(context: Context, file: File, item: CloudMomentItem) {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType(item.type)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Share with"))
    }

    /**
     * Any exception, including the error() calls below, is caught by runCatching, so the result is
     * true only when every step finished.
     */
    suspend fun save(context: Context, file: File, item: CloudMomentItem): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // For id "abc" and type "video" this gives "Tordevel-abc.mp4".
            val fileName = "Tordevel-${item.id}.${extension(item.type)}"
            // Q is API 29, where scoped storage begins.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before scoped storage, copy straight into the public media directory.
                val directory = Environment.getExternalStoragePublicDirectory(
                    if (item.type == "photo") Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES,
                ).resolve("Tordevel").apply { mkdirs() }
                // The name depends only on id and type, so saving the same item again replaces the
                // earlier copy.
                file.copyTo(directory.resolve(fileName), overwrite = true)
            } else {
                // Photos go to the image collection, audio to the audio one, the rest to video.
                val collection = when (item.type) {
                    "photo" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType(item.type))
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        when (item.type) {
                            "photo" -> "${Environment.DIRECTORY_PICTURES}/Tordevel"
                            "audio" -> "${Environment.DIRECTORY_MUSIC}/Tordevel"
                            else -> "${Environment.DIRECTORY_MOVIES}/Tordevel"
                        },
                    )
                    // Hidden from other apps until the copy has finished.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // insert returns null when no entry could be created.
                val target = context.contentResolver.insert(collection, values)
                    ?: error("Could not create media file")
                // openOutputStream can return null; use closes the stream before the pending flag
                // is cleared.
                context.contentResolver.openOutputStream(target)?.use { output ->
                    file.inputStream().use { input -> input.copyTo(output) }
                } ?: error("Could not write media file")
                // Cleared so the update below changes only IS_PENDING.
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(target, values, null, null)
            }
        }.isSuccess
    }

    /**
     * Any type other than the three known ones, for example "text", falls back to text/plain.
     */
    fun mimeType(type: String) = when (type) {
        "photo" -> "image/jpeg"
        "video" -> "video/mp4"
        "audio" -> "audio/mp4"
        else -> "text/plain"
    }

    /**
     * Matches mimeType case by case, so "audio" gives "m4a" alongside "audio/mp4".
     */
    fun extension(type: String) = when (type) {
        "photo" -> "jpg"
        "video" -> "mp4"
        "audio" -> "m4a"
        else -> "txt"
    }
}
