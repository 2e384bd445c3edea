/*
 * Holds an uploaded object's key, etag and size in bytes.
 */
package app.tordevel.android.cloud

data class UploadedMedia(
    val key: String,
    val etag: String,
    val byteSize: Long,
)
