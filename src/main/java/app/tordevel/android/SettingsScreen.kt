/*
 * Renders the settings page as one scrolling column: a back link, a profile section whose display
 * name can be edited and saved, a choice among three appearance values, the storage in use, and a
 * button that forces an update check. The profile and the storage figures each come from
 * MemoryRepository through Loader, which is given the load call and the block that draws its
 * result. Saving and the update check run in the composition's coroutine scope. The update check
 * hands its result, or null when it fails, to the caller through onUpdate.
 */
package app.tordevel.android

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import app.tordevel.android.cloud.MemoryRepository
import app.tordevel.android.update.AppUpdateChecker
import app.tordevel.android.update.AvailableUpdate
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onUpdate: (AvailableUpdate?) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the screen leaves the composition, so a
    // save or check still running when the user goes back is dropped.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("‹ " + stringResource(R.string.your_memories)) }
        Text(stringResource(R.string.settings), style = MaterialTheme.typography.headlineSmall)

        Text(stringResource(R.string.your_profile), style = MaterialTheme.typography.titleMedium)
        Loader(load = { MemoryRepository.loadProfile() }) { profile ->
            var name by remember { mutableStateOf(profile.displayName) }
            var saved by remember { mutableStateOf(profile.displayName) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Avatar(profile.id, profile.avatarPath, saved, 56.dp)
                Text(saved, fontWeight = FontWeight.Bold)
            }
            OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.your_name)) })
            Button(onClick = {
                scope.launch { runCatching { MemoryRepository.updateProfile(name) }.onSuccess { saved = name.trim() } }
            }, enabled = name.isNotBlank()) { Text(stringResource(R.string.save_changes)) }
        }

        Text(stringResource(R.string.appearance), style = MaterialTheme.typography.titleMedium)
        val appearance = LocalAppearance.current
        val setAppearance = LocalAppearanceSetter.current
        // Each pair maps a stored appearance value to its label. The row and its radio button both
        // call setAppearance with that value, and a row is selected when the current appearance
        // equals it. With "dark" current, only the third row shows as selected.
        listOf("system" to R.string.system, "light" to R.string.light, "dark" to R.string.dark).forEach { (value, label) ->
            Row(Modifier.selectable(appearance == value) { setAppearance(value) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(appearance == value, onClick = { setAppearance(value) })
                Text(stringResource(label))
            }
        }

        Text(stringResource(R.string.storage), style = MaterialTheme.typography.titleMedium)
        Loader(load = { MemoryRepository.loadStorageUsage() }) { usage ->
            Text(stringResource(R.string.storage_usage, Formatter.formatShortFileSize(context, usage.usedBytes), usage.ownedMemoryCount))
        }

        // force = true asks for a check even when one has already run. runCatching with getOrNull
        // turns any failure into null, and onUpdate receives that null as well, so the caller is
        // always told something.
        TextButton(onClick = {
            scope.launch { onUpdate(runCatching { AppUpdateChecker.check(context, force = true) }.getOrNull()) }
        }) { Text(stringResource(R.string.update_ready)) }
    }
}
