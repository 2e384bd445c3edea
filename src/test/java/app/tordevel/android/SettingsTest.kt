/*
 * UI tests for the settings screen: appearance, profile name, storage usage and the update offer.
 * The update test controls the offer by writing latest.json into the stub data folder. Appearance
 * is read back from the window's status-bar flag, and storage from the size of files in that
 * folder.
 */
package app.tordevel.android

import android.content.Intent
import android.text.format.Formatter
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.core.view.WindowCompat
import app.tordevel.android.cloud.MemoryRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppDriver() {
    /**
     * The !! fails construction of the test class when the tordevel.stubs_data property is not
     * set.
     */
    private val feed = File(System.getProperty("tordevel.stubs_data")!!, "latest.json")

    private fun openSettings(name: String) {
        launch()
        signIn(newEmail(name), name)
        click(string(R.string.settings))
        // The profile loads above the other controls, which are clicked once it is in place.
        waitForText(string(R.string.save_changes))
    }

    /**
     * Light status-bar icons mean a light appearance, so dark mode is checked by this being false.
     */
    private fun lightBars() = activity.get().window.let { WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars }

    @Test
    fun darkAppearanceAppliesAtOnceAndAfterARestart() {
        openSettings("Eve")
        click(string(R.string.dark))
        until { !lightBars() }
        click(string(R.string.light))
        until { lightBars() }
        click(string(R.string.dark))
        until { !lightBars() }
        // The activity is fully destroyed and relaunched to check that the dark choice is kept.
        activity.pause().stop().destroy()
        launch()
        until { !lightBars() }
        click(string(R.string.settings))
        click(string(R.string.system))
    }

    @Test
    fun profileShowsNameAndAvatarAndKeepsANewName() {
        openSettings("Finn")
        // The avatar is found by its content description, which is the user's name.
        until { compose.onAllNodesWithContentDescription("Finn").fetchSemanticsNodes().isNotEmpty() }
        // The padded input must be stored trimmed, both on screen and in the loaded profile.
        type(string(R.string.your_name), "  Finn Hart ")
        click(string(R.string.save_changes))
        waitForText("Finn Hart")
        assertEquals("Finn Hart", runBlocking { MemoryRepository.loadProfile() }.displayName)
    }

    @Test
    fun storageCountsTheMediaOfOwnedMemories() {
        openSettings("Gia")
        // The expected text is built with the same Formatter, here zero bytes in zero owned
        // memories.
        waitForText(string(R.string.storage_usage, Formatter.formatShortFileSize(app, 0), 0))
        click(string(R.string.your_memories))
        createMemory("Album")
        // single() fails unless exactly one memory exists, and its id names the media folder.
        val memoryId = runBlocking { MemoryRepository.loadMemories() }.single().id
        val folder = File(System.getProperty("tordevel.stubs_data")!!, "media/$memoryId")
        click("Album")
        createMoment("Day", "Nice")
        click("Day")
        click(string(R.string.choose_photos))
        val picked = File(app.cacheDir, "picked.png").apply { writeBytes(ItemsTest.PNG) }
        // Result code -1 is Activity.RESULT_OK; the picker's reply carries the file URI of the
        // written PNG.
        shadowOfActivity().receiveResult(shadowOfActivity().nextStartedActivityForResult.intent, -1,
            Intent().setData(android.net.Uri.fromFile(picked)))
        // Polls for up to 60 seconds, calling networkUp on each pass, until the moment shows the
        // item added by Gia.
        until(60_000) { networkUp(); compose.onAllNodes(hasText(string(R.string.added_by, "Gia"))).fetchSemanticsNodes().isNotEmpty() }
        // The expected usage is the total size of every file under the memory's media folder,
        // shown with a count of 1 memory.
        val bytes = folder.walk().filter { it.isFile }.sumOf { it.length() }
        activity.get().onBackPressedDispatcher.onBackPressed()
        click(string(R.string.your_memories))
        click(string(R.string.settings))
        waitForText(string(R.string.storage_usage, Formatter.formatShortFileSize(app, bytes), 1))
    }

    @Test
    fun newerBuildInTheFeedIsOfferedWithItsLink() {
        // A feed with versionCode 4 makes the app offer version 1.1 with its notes and link.
        feed.writeText("""{"versionCode": 4, "versionName": "1.1", "downloadUrl": "https://example.org/app.apk", "releaseNotes": "Faster"}""")
        try {
            launch()
            waitForText(string(R.string.update_available, "1.1"))
            waitForText("Faster")
            click(string(R.string.download_update))
            assertEquals("https://example.org/app.apk", startedIntent(Intent.ACTION_VIEW).dataString)
            // With versionCode 3 in the feed the download button must no longer be offered.
            feed.writeText("""{"versionCode": 3, "versionName": "1.0", "downloadUrl": "https://example.org/old.apk"}""")
            signIn(newEmail("Hal"), "Hal")
            click(string(R.string.settings))
            click(string(R.string.update_ready))
            waitForText(string(R.string.storage))
            // The sleep and a trivial until give pending work time to finish before checking that
            // a node is absent.
            Thread.sleep(1000)
            until { true }
            assertTrue(compose.onAllNodes(hasText(string(R.string.download_update))).fetchSemanticsNodes().isEmpty())
        } finally {
            // The feed is deleted even on failure so other tests do not see an offer.
            feed.delete()
        }
    }

    private fun shadowOfActivity() = org.robolectric.Shadows.shadowOf(activity.get())
}
