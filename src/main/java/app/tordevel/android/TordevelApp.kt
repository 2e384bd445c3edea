/*
 * Builds the app's top-level UI, choosing a screen from the Supabase auth session status, offering
 * an available update in a dialog, and holding an invitation token until a signed-in user can
 * accept it. TordevelApp watches the session: an authenticated status shows SignedIn, initializing
 * shows nothing, and any other status shows SignInScreen. SignedIn navigates with three remembered
 * values: a settings flag, the open memory and the open moment. The when block tries them in that
 * order, and the back handler unwinds them one step at a time. The invitation token moves from the
 * activity into TordevelApp's state, then to SignedIn, which accepts it and clears it through a
 * callback. MemoriesScreen lists the memories, with a refresh counter and a dialog for creating
 * one.
 */
package app.tordevel.android

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.tordevel.android.cloud.CloudMemory
import app.tordevel.android.cloud.CloudMoment
import app.tordevel.android.cloud.MemoryRepository
import app.tordevel.android.cloud.TordevelCloud
import app.tordevel.android.update.AppUpdateChecker
import app.tordevel.android.update.AvailableUpdate
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.launch

/** The app: sign-in while signed out, else the memories, one memory, one moment or settings. */
@Composable
fun TordevelApp(invitationToken: String?, invitationConsumed: () -> Unit) {
    // collectAsState recomposes on every status change, so signing in or out switches the screen
    // without any explicit navigation.
    val status by TordevelCloud.client.auth.sessionStatus.collectAsState()
    val context = LocalContext.current
    var update by remember { mutableStateOf<AvailableUpdate?>(null) }
    // Keyed on Unit, this effect runs once each time TordevelApp enters the composition. A failed
    // check leaves update null, so no dialog appears.
    LaunchedEffect(Unit) { update = runCatching { AppUpdateChecker.check(context) }.getOrNull() }
    // Taken over from the activity at once, so it waits here through a sign-in and its deep link.
    var invitation by remember { mutableStateOf<String?>(null) }
    // Keyed on the token, so each new token from the activity runs the effect again. A null token
    // leaves any invitation already held where it is.
    LaunchedEffect(invitationToken) {
        if (invitationToken != null) {
            invitation = invitationToken
            invitationConsumed()
        }
    }
    Scaffold { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The invitation is handed on only when the user is authenticated. The clearing
            // callback ensures it is accepted just once. A manual check from settings replaces
            // update, so its result shows in the same dialog.
            when (status) {
                is SessionStatus.Authenticated -> SignedIn(invitation, { invitation = null }) { update = it }
                is SessionStatus.Initializing -> Unit
                else -> SignInScreen()
            }
        }
    }
    // The dialog stays up while update is non-null. Every path out of it sets update back to null.
    update?.let { available ->
        AlertDialog(
            onDismissRequest = { update = null },
            title = { Text(stringResource(R.string.update_available, available.versionName)) },
            text = { Text(available.releaseNotes) },
            confirmButton = {
                Button(onClick = {
                    update = null
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(available.downloadUrl)))
                }) { Text(stringResource(R.string.download_update)) }
            },
            dismissButton = { TextButton(onClick = { update = null }) { Text(stringResource(R.string.later)) } },
        )
    }
}

/**
 * Each button starts a sign-in in the screen's scope and ignores both the result and any
 * exception. The screen changes only when TordevelApp sees the session status move to
 * authenticated.
 */
@Composable
fun SignInScreen() {
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.tordevel_brand_mark), contentDescription = null, Modifier.size(72.dp))
        Text(stringResource(R.string.tagline), style = MaterialTheme.typography.titleMedium)
        Button(onClick = { scope.launch { runCatching { signInWithGoogle() } } }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.continue_google))
        }
        Button(onClick = { scope.launch { runCatching { signInWithApple() } } }, Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.continue_apple))
        }
    }
}

/**
 * Keeps the signed-in navigation state and accepts a pending invitation.
 */
@Composable
private fun SignedIn(invitationToken: String?, invitationAccepted: () -> Unit, onUpdate: (AvailableUpdate?) -> Unit) {
    var memory by remember { mutableStateOf<CloudMemory?>(null) }
    var moment by remember { mutableStateOf<CloudMoment?>(null) }
    var settings by remember { mutableStateOf(false) }
    var invalidInvitation by remember { mutableStateOf(false) }
    LaunchedEffect(invitationToken) {
        val token = invitationToken ?: return@LaunchedEffect
        // acceptInvitation yields a memory id, which is then looked up in the user's memories. If
        // no memory has that id, first throws NoSuchElementException, and that failure, like a
        // rejected token, ends in the invalid-invitation dialog.
        runCatching {
            val id = MemoryRepository.acceptInvitation(token)
            MemoryRepository.loadMemories().first { it.id == id }
        }.onSuccess {
            memory = it
            moment = null
            settings = false
        }.onFailure { invalidInvitation = true }
        // Called on success and failure alike, so the token is cleared either way. The effect then
        // runs again with null and returns at once, so a token is never tried twice.
        invitationAccepted()
    }
    // Back is handled here only while something is open, so on the memory list it goes to the
    // system. With a memory and a moment open, the first back closes the moment and the second
    // closes the memory.
    BackHandler(enabled = settings || memory != null) {
        when {
            settings -> settings = false
            moment != null -> moment = null
            else -> memory = null
        }
    }
    // Copied into locals because a delegated var cannot be smart cast, and the when below needs
    // non-null values.
    val current = memory
    val currentMoment = moment
    // A temporary edit session of an ended memory holds while that memory stays open.
    var editing by remember(current?.id) { mutableStateOf(false) }
    when {
        // Settings is checked first, so it covers any memory or moment still held.
        settings -> SettingsScreen(onUpdate = onUpdate, onBack = { settings = false })
        // A moment is shown only while its memory is also held. Its write flag is computed from
        // the memory and the current edit session.
        current != null && currentMoment != null ->
            MomentScreen(current, currentMoment, canWrite(current, editing), onBack = { moment = null })
        current != null -> MemoryScreen(
            current, editing, onEditing = { editing = true },
            onOpen = { moment = it }, onChanged = { memory = it }, onBack = { memory = null },
        )
        else -> MemoriesScreen(onOpen = { memory = it }, onSettings = { settings = true })
    }
    // Drawn after the screen, so the dialog appears over whichever screen is showing.
    if (invalidInvitation) {
        AlertDialog(
            onDismissRequest = { invalidInvitation = false },
            text = { Text(stringResource(R.string.invalid_invitation)) },
            confirmButton = { TextButton(onClick = { invalidInvitation = false }) { Text(stringResource(R.string.close)) } },
        )
    }
}

/**
 * Lists the signed-in user's memories. refresh is raised by the refresh button and after each
 * successful create, and it is passed to Loader along with the load call.
 */
@Composable
private fun MemoriesScreen(onOpen: (CloudMemory) -> Unit, onSettings: () -> Unit) {
    val scope = rememberCoroutineScope()
    var refresh by remember { mutableIntStateOf(0) }
    var creating by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.your_memories), style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { creating = true }) { Text(stringResource(R.string.new_memory)) }
            TextButton(onClick = { refresh++ }) { Text(stringResource(R.string.refresh_memories)) }
            TextButton(onClick = onSettings) { Text(stringResource(R.string.settings)) }
        }
        Loader(refresh, load = { MemoryRepository.loadMemories() }) { memories ->
            if (memories.isEmpty()) Text(stringResource(R.string.no_memories))
            memories.forEach { memory ->
                Card(Modifier.fillMaxWidth().clickable { onOpen(memory) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(memory.title, fontWeight = FontWeight.Bold)
                        Text(roleTitle(memory.role))
                        Text(stringResource(R.string.moment_count, memory.momentCount))
                        // Ended memories get an extra marker line. A null endedAt means the memory
                        // is still running.
                        if (memory.endedAt != null) Text(stringResource(R.string.ended_memory))
                    }
                }
            }
        }
    }
    if (creating) {
        // Remembered inside the if, so the title is forgotten when the dialog closes and the next
        // dialog opens empty.
        var title by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { creating = false },
            title = { Text(stringResource(R.string.new_memory)) },
            text = { OutlinedTextField(title, { title = it }, label = { Text(stringResource(R.string.memory_name)) }) },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // The dialog closes and the list reloads only after a create succeeds. On
                        // failure the dialog stays open with the typed title, and the error is
                        // swallowed.
                        runCatching { MemoryRepository.createMemory(title.trim()) }.onSuccess {
                            creating = false
                            refresh++
                        }
                    }
                }) { Text(stringResource(R.string.create_memory)) }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
