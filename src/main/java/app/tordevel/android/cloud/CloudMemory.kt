/*
 * Holds one memory's title, start and optional end time, role and moment count.
 */
package app.tordevel.android.cloud

data class CloudMemory(
    val id: String,
    val title: String,
    val startedAt: String,
    val endedAt: String?,
    val role: String,
    val momentCount: Int,
)
