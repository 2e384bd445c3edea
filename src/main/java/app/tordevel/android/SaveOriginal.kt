/*
 * Fetches an item's original media, saves it through MediaActions and shows a toast with the
 * outcome.
 */
package app.tordevel.android

import android.content.Context
import android.widget.Toast
import app.tordevel.android.cloud.CloudMomentItem
import app.tordevel.android.cloud.MediaActions
import app.tordevel.android.cloud.MediaCache

suspend fun saveOriginal(context: Context, memoryId: String, currentItem: CloudMomentItem) {
    val file = MediaCache.original(context, memoryId, currentItem)
    // A null file counts as failure, and in that case && skips the save call.
    val saved = file != null && MediaActions.save(context, file, currentItem)
    Toast.makeText(
        context,
        context.getString(if (saved) R.string.saved_to_device else R.string.save_media_failed),
        Toast.LENGTH_SHORT,
    ).show()
}
