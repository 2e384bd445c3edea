/*
 * Renames a memory through the repository. On success it first hides the rename dialog flag, then
 * calls onBack. On failure it stores the exception's message in error, which may be null.
 */
package app.tordevel.android

import androidx.compose.runtime.MutableState
import app.tordevel.android.cloud.CloudMemory
import app.tordevel.android.cloud.MemoryRepository
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.renameMemoryAndClose(
    memory: CloudMemory,
    title: String,
    onBack: () -> Unit,
    renameVisible: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    runCatching { MemoryRepository.renameMemory(memory.id, title) }
        .onSuccess {
            renameVisible.value = false
            onBack()
        }
        .onFailure { error.value = it.message }
}
