/*
 * Pairs used storage in bytes with the count of owned memories.
 */
package app.tordevel.android.cloud

data class CloudStorageUsage(
    val usedBytes: Long,
    val ownedMemoryCount: Int,
)
