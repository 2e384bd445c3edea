/*
 * UI tests for the memory list and a memory's moments. Each test calls start() to launch and sign
 * in as Dana, then works through AppDriver helpers and checks the visible text. The first test
 * also changes a row through the cloud client directly and checks that a refresh picks the change
 * up.
 */
package app.tordevel.android

import androidx.compose.ui.test.hasText
import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MemoriesTest : AppDriver() {
    private fun start() {
        launch()
        signIn(newEmail("Dana"), "Dana")
    }

    @Test
    fun createdMemoriesAreListedWithTheirRoleAndMomentCount() {
        start()
        waitForText(string(R.string.no_memories))
        createMemory("Summer")
        // A title of only a space is still accepted and is listed as "Untitled memory", as the
        // next wait checks.
        createMemory(" ")
        waitForText("Untitled memory")
        waitForText("Summer")
        // Neither memory has moments, so the zero moment-count label should appear exactly twice,
        // once per row.
        assertEquals(2, compose.onAllNodes(hasText(string(R.string.moment_count, 0))).fetchSemanticsNodes().size)
        // The account that creates a memory is shown as its creator on both rows.
        assertEquals(2, compose.onAllNodes(hasText(string(R.string.creator))).fetchSemanticsNodes().size)
        click(string(R.string.refresh_memories))
        waitForText("Summer")
        // A memory deleted elsewhere leaves the list.
        runBlocking {
            // Marks only the row titled "Summer" as deleted by writing deleted_at through the
            // cloud client, without going through the app's UI.
            TordevelCloud.client.from("memories").update({ set("deleted_at", Instant.now().toString()) }) { filter { eq("title", "Summer") } }
        }
        click(string(R.string.refresh_memories))
        waitForText("Untitled memory")
        // After the refresh the untitled memory is still listed while "Summer" has no node at all.
        assertTrue(compose.onAllNodes(hasText("Summer")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun momentsAreListedNewestFirstWithTheirNotes() {
        start()
        createMemory("Trip")
        click("Trip")
        waitForText(string(R.string.no_moments))
        createMoment("Arrival", "Rain")
        createMoment("Hike", "Sun")
        waitForText("Rain")
        // A smaller top means higher on screen, so "Hike", created second, must sit above
        // "Arrival".
        val tops = listOf("Hike", "Arrival").map { compose.onNode(hasText(it)).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops[0] < tops[1])
        // The new moments have no items yet, so a zero item count is shown.
        waitForText(string(R.string.item_count, 0))
    }

    @Test
    fun renamedMemoryShowsItsNewTitle() {
        start()
        createMemory("Draft")
        click("Draft")
        click(string(R.string.rename_memory))
        type(string(R.string.memory_name), "Wedding")
        click(string(R.string.save))
        waitForText(string(R.string.your_memories))
        waitForText("Wedding")
    }

    @Test
    fun endedMemoryTakesMomentsOnlyInATemporaryEdit() {
        start()
        createMemory("Party")
        click("Party")
        click(string(R.string.end_memory))
        waitForText(string(R.string.ended_memory))
        // Once a memory is ended, the new-moment control goes away until a temporary edit is
        // started.
        waitGone(string(R.string.new_moment))
        click(string(R.string.temporary_edit))
        createMoment("Late", "Cake")
        waitForText("Cake")
        click(string(R.string.your_memories))
        // Back on the list the moment added during the temporary edit is counted, and the memory
        // still shows as ended.
        waitForText(string(R.string.moment_count, 1))
        waitForText(string(R.string.ended_memory))
    }
}
