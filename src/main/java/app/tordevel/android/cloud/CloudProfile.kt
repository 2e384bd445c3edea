/*
 * Holds a profile's id, display name and optional avatar path.
 */
package app.tordevel.android.cloud

data class CloudProfile(
    val id: String,
    val displayName: String,
    val avatarPath: String?,
)
