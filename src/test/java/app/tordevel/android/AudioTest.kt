/*
 * Runs Robolectric tests of the audio features through AppDriver: asking for microphone
 * permission, recording, previewing and saving a clip, then playing, pausing and saving an
 * uploaded sound to the device. playable registers a file with ShadowMediaPlayer, so the app's
 * media player can prepare it. waitForAudioItem keeps reporting the network as up until a Play
 * control appears, which is how the tests know an upload finished.
 */
package app.tordevel.android

import android.Manifest
import android.content.pm.PackageManager
import android.provider.MediaStore
import app.tordevel.android.cloud.MediaUploadQueue
import app.tordevel.android.cloud.MemoryRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

class AudioTest : AppDriver() {
    /** The host's media player knows the file as ten minutes of sound. */
    private fun playable(file: File) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(600_000, 0))

    /**
     * Network callbacks are signalled on every poll, so callbacks registered after the first poll
     * also see the network come up.
     */
    private fun waitForAudioItem() = until(60_000) {
        networkUp()
        compose.onAllNodes(androidx.compose.ui.test.hasText(string(R.string.play))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun recordingIsAskedForHeardBackAndSavedAsAnAudioItem() {
        openNewMoment("Rae")
        click(string(R.string.audio_recording))
        click(string(R.string.start_recording))
        // The permission request is answered by hand, as denied, so the app's refusal message can
        // be checked.
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitForText(string(R.string.microphone_permission))

        // With the permission granted on the app, the next start goes ahead without the denial
        // path.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(string(R.string.start_recording))
        // An immediate stop, with nothing written to the recording file, gets the too-short
        // message.
        click(string(R.string.stop_recording))
        waitForText(string(R.string.recording_too_short))

        click(string(R.string.start_recording))
        waitForText(string(R.string.recording))
        // The microphone's bytes, written where the recorder was told to write.
        val file = File(app.cacheDir, "tordevel-recording.m4a")
        file.writeBytes(ByteArray(2048) { it.toByte() })
        playable(file)
        click(string(R.string.stop_recording))
        // The preview is started and stopped before saving, so saving is checked after playback of
        // the recording.
        click(string(R.string.preview_recording))
        click(string(R.string.stop_preview))
        click(string(R.string.save_recording))
        waitForAudioItem()
        waitForText(string(R.string.audio))
    }

    @Test
    fun audioItemPlaysAndPauses() {
        openNewMoment("Sol")
        // single() checks that there is exactly one memory and one moment, as openNewMoment
        // created.
        val memoryId = runBlocking { MemoryRepository.loadMemories() }.single().id
        val momentId = runBlocking { MemoryRepository.loadMoments(memoryId) }.single().id
        val sound = File(app.cacheDir, "sound.m4a").apply { writeBytes(ByteArray(1024) { 7 }) }
        // The sound is queued directly instead of being recorded, so only playback and saving are
        // tested.
        MediaUploadQueue.enqueue(app, memoryId, momentId, listOf(android.net.Uri.fromFile(sound)), "audio", 0)
        waitForAudioItem()
        val item = runBlocking { MemoryRepository.loadMomentItems(memoryId, momentId) }.single()
        // The app's copy of the item is named by the item id, so it can only be registered once
        // the item exists.
        playable(File(app.cacheDir, "tordevel-media/${item.id}.m4a"))
        click(string(R.string.play))
        click(string(R.string.pause))
        waitForText(string(R.string.play))
        // Saved to the device, a sound goes to the audio collection.
        Robolectric.setupContentProvider(ItemsTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // The save action is reached through the item's added-by line.
        click(string(R.string.added_by, "Sol"))
        click(string(R.string.save_to_device))
        until { ShadowToast.getTextOfLatestToast() == string(R.string.saved_to_device) }
    }
}
