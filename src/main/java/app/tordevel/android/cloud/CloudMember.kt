/*
 * Holds one member's user id, name, role, join time and optional avatar path.
 */
package app.tordevel.android.cloud

data class CloudMember(
    val userId: String,
    val name: String,
    val role: String,
    val joinedAt: String,
    val avatarPath: String?,
)
