package app.tordevel.android

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.tordevel.android.cloud.CloudMemory
import app.tordevel.android.cloud.CloudMoment
import app.tordevel.android.cloud.CloudMomentItem
import app.tordevel.android.cloud.MediaCache
import app.tordevel.android.cloud.MemoryRepository
import kotlinx.coroutines.launch

/**
 * Whether the user's role lets them add to the memory: creators and collaborators may while it is
 * open, and after its end while a temporary edit session runs.
 */
fun canWrite(memory: CloudMemory, editing: Boolean) =
    memory.role in setOf("creator", "collaborator") && (memory.endedAt == null || editing)

@Composable
fun MemoryScreen(
    memory: CloudMemory,
    editing: Boolean,
    onEditing: () -> Unit,
    onOpen: (CloudMoment) -> Unit,
    onChanged: (CloudMemory) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var refresh by remember { mutableIntStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    val renameVisible = remember { mutableStateOf(false) }
    var people by remember { mutableStateOf(false) }
    var inviting by remember { mutableStateOf(false) }
    val creator = memory.role == "creator"
    // Reads the memory again after a change that the server makes, such as its end.
    val reload: () -> Unit = {
        scope.launch {
            runCatching { MemoryRepository.loadMemories().first { it.id == memory.id } }.onSuccess(onChanged)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("‹ " + stringResource(R.string.your_memories)) }
        Text(memory.title, style = MaterialTheme.typography.headlineSmall)
        Text(roleTitle(memory.role) + if (memory.endedAt != null) " · " + stringResource(R.string.ended_memory) else "")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (canWrite(memory, editing)) {
                Button(onClick = { creating = true }) { Text(stringResource(R.string.new_moment)) }
            }
            if (creator) {
                OutlinedButton(onClick = { renameVisible.value = true }) { Text(stringResource(R.string.rename_memory)) }
                if (memory.endedAt == null) {
                    OutlinedButton(onClick = {
                        scope.launch { runCatching { MemoryRepository.endMemory(memory.id) }.onSuccess { reload() } }
                    }) { Text(stringResource(R.string.end_memory)) }
                } else if (!editing) {
                    OutlinedButton(onClick = {
                        scope.launch { runCatching { MemoryRepository.openEditSession(memory.id) }.onSuccess { onEditing() } }
                    }) { Text(stringResource(R.string.temporary_edit)) }
                }
                OutlinedButton(onClick = { people = true }) { Text(stringResource(R.string.manage_people)) }
                OutlinedButton(onClick = { inviting = true }) { Text(stringResource(R.string.invite_people)) }
            }
        }
        Text(stringResource(R.string.moments), style = MaterialTheme.typography.titleMedium)
        Loader(memory.id, refresh, load = { MemoryRepository.loadMoments(memory.id) }) { moments ->
            if (moments.isEmpty()) Text(stringResource(R.string.no_moments))
            moments.forEach { moment -> MomentCard(memory.id, moment) { onOpen(moment) } }
        }
    }
    if (creating) {
        NewMomentDialog(memory.id, onDismiss = { creating = false }) {
            creating = false
            refresh++
        }
    }
    if (renameVisible.value) RenameDialog(memory, renameVisible, onBack)
    if (people) PeopleDialog(memory.id) { people = false }
    if (inviting) InviteDialog(memory.id) { inviting = false }
}

@Composable
private fun MomentCard(memoryId: String, moment: CloudMoment, onClick: () -> Unit) {
    val context = LocalContext.current
    val cover = rememberImage(moment.coverItemId) {
        moment.coverItemId?.let { id ->
            val item = CloudMomentItem(id, "photo", null, null, null, null, null, "", moment.coverPreviewKey, moment.coverOriginalKey)
            MediaCache.preview(context, memoryId, item)
        }
    }
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            cover?.let { Image(it, contentDescription = stringResource(R.string.photo), Modifier.size(64.dp)) }
            Column {
                Text(moment.title, fontWeight = FontWeight.Bold)
                moment.note?.let { Text(it) }
                Text(stringResource(R.string.item_count, moment.itemCount))
            }
        }
    }
}

@Composable
private fun NewMomentDialog(memoryId: String, onDismiss: () -> Unit, onCreated: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.new_moment)) },
        text = {
            Column {
                OutlinedTextField(title, { title = it }, label = { Text(stringResource(R.string.moment_title)) })
                OutlinedTextField(note, { note = it }, label = { Text(stringResource(R.string.moment_note)) })
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = {
                scope.launch {
                    runCatching { MemoryRepository.createMoment(memoryId, title.trim(), note.trim().ifBlank { null }) }
                        .onSuccess { onCreated() }.onFailure { error = it.message }
                }
            }) { Text(stringResource(R.string.add_moment)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun RenameDialog(memory: CloudMemory, renameVisible: MutableState<Boolean>, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf(memory.title) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { renameVisible.value = false },
        title = { Text(stringResource(R.string.rename_memory)) },
        text = {
            Column {
                OutlinedTextField(title, { title = it }, label = { Text(stringResource(R.string.memory_name)) })
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = { scope.launch { renameMemoryAndClose(memory, title.trim(), onBack, renameVisible, error) } }) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = { TextButton(onClick = { renameVisible.value = false }) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun PeopleDialog(memoryId: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val refresh = remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.manage_people)) },
        text = {
            Loader(memoryId, refresh.intValue, load = { MemoryRepository.loadMembers(memoryId) }) { members ->
                LazyColumn {
                    items(members, key = { it.userId }) { member ->
                        MembersDialogItem(member, memoryId, scope, refresh)
                        if (member.role != "creator") {
                            TextButton(onClick = { scope.launch { runCatching { updateMemberRole(memoryId, member, refresh) } } }) {
                                Text(stringResource(if (member.role == "follower") R.string.make_editor else R.string.make_follower))
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}

@Composable
private fun InviteDialog(memoryId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var role by remember { mutableStateOf("follower") }
    var link by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.invite_people)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(R.string.choose_access))
                listOf(
                    Triple("collaborator", R.string.collaborator, R.string.collaborator_help),
                    Triple("follower", R.string.follower, R.string.follower_help),
                ).forEach { (value, title, help) ->
                    Row(Modifier.fillMaxWidth().selectable(role == value) { role = value }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(role == value, onClick = { role = value })
                        Column {
                            Text(stringResource(title))
                            Text(stringResource(help), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                link?.let {
                    Text(stringResource(R.string.invitation_link), fontWeight = FontWeight.Bold)
                    SelectionContainer { Text(it) }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            val current = link
            if (current == null) {
                Button(onClick = {
                    scope.launch {
                        runCatching { MemoryRepository.createInvitation(memoryId, role) }
                            .onSuccess { link = it }.onFailure { error = it.message }
                    }
                }) { Text(stringResource(R.string.create_invitation)) }
            } else {
                Button(onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, current)
                    context.startActivity(Intent.createChooser(send, null))
                }) { Text(stringResource(R.string.share)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}
