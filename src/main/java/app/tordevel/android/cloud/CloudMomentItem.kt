/*
 * Holds one moment item with its author details and keys; MediaActions maps its type string
 * ("photo", "video", "audio") to a MIME type and file extension.
 */
package app.tordevel.android.cloud

data class CloudMomentItem(
    val id: String,
    val type: String,
    val text: String?,
    val caption: String?,
    val authorId: String?,
    val authorName: String?,
    val avatarPath: String?,
    val createdAt: String,
    val previewKey: String?,
    val originalKey: String?,
)
