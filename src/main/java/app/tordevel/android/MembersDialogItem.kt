/*
 * Renders one row of a memory's member list with an initials avatar, the member's name and role,
 * and a revoke button for any member whose role is not "creator". The revoke button launches the
 * repository call in the caller-supplied coroutine scope. On success it increments the shared
 * refresh counter, so any code that observes that counter can reload the members. A failed call is
 * caught and ignored, so the row stays as it was.
 */
package app.tordevel.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordevel.android.cloud.CloudMember
import app.tordevel.android.cloud.MemoryRepository
import app.tordevel.android.ui.theme.BrandIndigo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.MembersDialogItem(
    item: CloudMember,
    memoryId: String,
    scope: CoroutineScope,
    refresh: MutableState<Int>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40 dp box clipped with a 20 dp corner radius (half its size) becomes a circle behind
        // the initials.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(BrandIndigo.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center
        ) {
            Text(authorInitials(item.name), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives the name column all width left over after the avatar, which pushes the
        // revoke button to the row's end.
        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
            Text(item.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
            Text(roleTitle(item.role), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f), fontSize = 12.sp)
        }
        // The creator of a memory cannot be removed from it.
        if (item.role != "creator") {
            // remember keyed on scope, memoryId and item keeps one click lambda across
            // recompositions and builds a new one only when any of those keys changes.
            OutlinedButton(
                onClick = remember(scope, memoryId, item) {
                    {
                        scope.launch {
                            // On success the counter goes up by one, for example from 3 to 4.
                            runCatching { MemoryRepository.revokeMember(memoryId, item.userId) }
                                .onSuccess { refresh.value = refresh.value + 1 }
                        }
                    }
                }
            ) {
                Text(item.revokeButtonLabel())
            }
        }
    }
}
