/*
 * Holds one moment's title, start time, optional note, item count, and optional cover item and
 * cover keys.
 */
package app.tordevel.android.cloud

data class CloudMoment(
    val id: String,
    val title: String,
    val startedAt: String,
    val note: String?,
    val itemCount: Int,
    val coverItemId: String?,
    val coverPreviewKey: String?,
    val coverOriginalKey: String?,
)
