/*
 * Holds the fields AppUpdateChecker reads from a newer release's JSON.
 */
package app.tordevel.android.update

data class AvailableUpdate(
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
)
