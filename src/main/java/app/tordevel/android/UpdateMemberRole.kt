/*
 * Toggles a member between follower and collaborator, then bumps a refresh counter.
 */
package app.tordevel.android

import androidx.compose.runtime.MutableState
import app.tordevel.android.cloud.CloudMember
import app.tordevel.android.cloud.MemoryRepository

suspend fun updateMemberRole(memoryId: String, member: CloudMember, refresh: MutableState<Int>) {
    // Any role other than "follower", such as "collaborator" or an unknown role, becomes
    // "follower".
    val target = if (member.role == "follower") "collaborator" else "follower"
    MemoryRepository.updateMember(memoryId, member.userId, target)
    refresh.value = refresh.value + 1
}
