/*
 * Fetches an item's original media through MediaCache and hands it to MediaActions.share. When no
 * file comes back, it shows a short toast instead.
 */
package app.tordevel.android

import android.content.Context
import android.widget.Toast
import app.tordevel.android.cloud.CloudMomentItem
import app.tordevel.android.cloud.MediaActions
import app.tordevel.android.cloud.MediaCache

suspend fun shareOriginal(context: Context, memoryId: String, currentItem: CloudMomentItem) {
    val file = MediaCache.original(context, memoryId, currentItem)
    if (file != null) {
        MediaActions.share(context, file, currentItem)
    } else {
        Toast.makeText(context, context.getString(R.string.media_unavailable), Toast.LENGTH_SHORT).show()
    }
}
