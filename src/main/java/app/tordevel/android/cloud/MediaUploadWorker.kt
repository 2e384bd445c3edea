/*
 * Runs one staged upload by passing the copied file and the job's input to
 * MemoryRepository.addMedia, then deleting the copy. A missing path or staged file fails at once
 * without retrying. Any other error retries with backoff.
 */
package app.tordevel.android.cloud

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File

class MediaUploadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // Without a path or a staged file there is nothing to upload, so the job fails without
        // retrying.
        val filePath = inputData.getString("file_path") ?: return Result.failure()
        val file = File(filePath)
        if (!file.exists()) return Result.failure()
        return runCatching {
            MemoryRepository.addMedia(
                applicationContext,
                inputData.getString("memory_id") ?: error("Missing memory ID"),
                inputData.getString("moment_id") ?: error("Missing moment ID"),
                Uri.fromFile(file),
                inputData.getString("media_type") ?: error("Missing media type"),
                inputData.getInt("sort_order", 0),
            )
            // The copy is deleted only after addMedia returns without throwing.
            file.delete()
        }.fold(
            onSuccess = { Result.success() },
            // Retry with backoff until the eighth attempt, then give up and drop the staged copy.
            onFailure = { if (runAttemptCount < 8) Result.retry() else Result.failure().also { file.delete() } },
        )
    }
}
