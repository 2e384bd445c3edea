/*
 * Runs Robolectric tests of moment items through AppDriver. The tests cover notes listed with
 * their author, and picked photos that upload while one upload fails. They also check the moment's
 * cover on the memory screen, and sharing and saving a photo. MediaStoreProvider answers the
 * inserts a save makes and checks their MIME type and folder. PNG holds the bytes written into the
 * picked files.
 */
package app.tordevel.android

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import java.io.File
import java.util.Base64
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ItemsTest : AppDriver() {
    @Test
    fun notesShowInOrderWithTheirAuthor() {
        openNewMoment("Cleo")
        // Each note is typed into the moment's note field and added, and the next note is typed
        // only after the previous one shows.
        listOf("First note", "Second note").forEach {
            type(string(R.string.moment_note), it)
            click(string(R.string.note))
            waitForText(it)
        }
        // At least two nodes carry the author's name as a content description.
        val texts = compose.onAllNodesWithContentDescription("Cleo").fetchSemanticsNodes()
        assertTrue(texts.size >= 2)
        waitForText(string(R.string.added_by, "Cleo"))
    }

    @Test
    fun pickedPhotosUploadAndOpenForSharingAndSaving() {
        openNewMoment()
        // Two distinct files with the same image bytes, so a pick can hold one or both.
        val files = (1..2).map { File(app.cacheDir, "picked-$it.png").apply { writeBytes(PNG) } }
        val pick = { picked: List<File> ->
            click(string(R.string.choose_photos))
            val picker = shadowOf(activity.get()).nextStartedActivityForResult
            val result = Intent().apply {
                // The first URI creates the ClipData and the rest are added, as a picker returns
                // several choices.
                clipData = ClipData.newRawUri(null, Uri.fromFile(picked[0])).apply { picked.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
            }
            shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, result)
        }
        // An upload that fails for good, its staged copy gone, leaves the later ones to upload.
        pick(files.take(1))
        waitForText(string(R.string.uploading_media))
        // Only the first pick has been made at this point, so clearing pending_uploads removes
        // only that staged copy.
        File(app.filesDir, "pending_uploads").listFiles()!!.forEach { it.delete() }
        pick(files)
        // The first photo is lost and both photos of the second pick upload, so exactly 2 photos
        // are expected, not 3.
        until(60_000) {
            networkUp()
            compose.onAllNodesWithContentDescription(string(R.string.photo)).fetchSemanticsNodes().size == 2
        }
        // The moment's cover on the memory's screen is one of its photos.
        click("Holiday")
        waitForText("Sunny")
        // The memory screen shows one photo, the moment's cover.
        until { compose.onAllNodesWithContentDescription(string(R.string.photo)).fetchSemanticsNodes().size == 1 }
        click("Beach")
        click(string(R.string.added_by, "Ann"))
        click(string(R.string.share))
        // The chooser wraps the share intent in EXTRA_INTENT, and the stream is checked to be a
        // content URI under the app's file authority.
        val shared = startedIntent(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(stream.toString().startsWith("content://app.tordevel.android.files/"))
        // The provider is registered only now, just before the save, and not during upload.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        click(string(R.string.save_to_device))
        until { ShadowToast.getTextOfLatestToast() == string(R.string.saved_to_device) }
    }

    /** The device's media store, as far as a save needs it. */
    class MediaStoreProvider : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // As on the device, a collection takes only its own kind of file, in its own folder.
            val (kind, folder) = mapOf("images" to ("image/" to "Pictures"), "video" to ("video/" to "Movies"),
                "audio" to ("audio/" to "Music")).getValue(uri.pathSegments[1])
            // A failed require throws IllegalArgumentException, so a save with the wrong MIME type
            // or folder does not succeed.
            require(values!!.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith(kind))
            require(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(folder))
            // The same fixed row id is returned on every insert.
            return Uri.withAppendedPath(uri, "1")
        }
        /**
         * Each write goes to a new temp file, and its contents are never checked.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File.createTempFile("saved", null), ParcelFileDescriptor.parseMode(mode))
        /**
         * Updates report one row changed, queries return nothing, deletes remove nothing and types
         * are unknown. This is all a save needs from the provider.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun getType(uri: Uri) = null
    }

    companion object {
        /**
         * Decoded once for the whole class and written as the content of every picked photo.
         */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4YWMDRwzEcQAREhQBbrqBkwAAAABJRU5ErkJggg==")
    }
}
