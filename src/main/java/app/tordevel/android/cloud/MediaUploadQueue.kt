/*
 * Copies picked media into the app's pending_uploads folder on a background scope, then schedules
 * one WorkManager request per file for MediaUploadWorker. Each request carries the staged path,
 * memory, moment, media type and sort order, and waits for a network connection. enqueue returns
 * at once, and the copying and scheduling run later on the IO dispatcher.
 */
package app.tordevel.android.cloud

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MediaUploadQueue {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later enqueue calls.
     */
    private val stagingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun enqueue(
        context: Context,
        memoryId: String,
        momentId: String,
        uris: List<Uri>,
        type: String,
        firstSortOrder: Int,
    ) {
        // The application context outlives the caller, so the coroutine can keep using it after an
        // activity ends.
        val appContext = context.applicationContext
        stagingScope.launch {
            // Each item is copied into app storage and uploaded by its own work request,
            // tagged with its moment.
            uris.forEachIndexed { index, uri ->
                val extension = when (type) {
                    "audio" -> "m4a"
                    "photo" -> "jpg"
                    else -> "mp4"
                }
                val directory = File(appContext.filesDir, "pending_uploads").apply { mkdirs() }
                // A random UUID name keeps staged copies from overwriting each other.
                val file = File(directory, "${UUID.randomUUID()}.$extension")
                runCatching {
                    (appContext.contentResolver.openInputStream(uri)
                        ?: error("Selected media could not be opened")).use { input ->
                        file.outputStream().use { output -> input.copyTo(output) }
                    }
                    // Sort orders continue from firstSortOrder by list position, so the third uri
                    // gets 3 when firstSortOrder is 1.
                    val input = Data.Builder()
                        .putString("file_path", file.absolutePath)
                        .putString("memory_id", memoryId)
                        .putString("moment_id", momentId)
                        .putString("media_type", type)
                        .putInt("sort_order", firstSortOrder + index)
                        .build()
                    val request = OneTimeWorkRequestBuilder<MediaUploadWorker>()
                        .setInputData(input)
                        .setConstraints(
                            Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build()
                        )
                        .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            15,
                            TimeUnit.SECONDS,
                        )
                        .addTag("tordevel-upload-$momentId")
                        .build()
                    // The uploads are not chained, so one that fails leaves the others to upload.
                    WorkManager.getInstance(appContext).enqueue(request)
                }.onFailure {
                    // A copy whose copying or scheduling threw is removed, so no orphan stays in
                    // pending_uploads.
                    file.delete()
                }
            }
        }
    }
}
