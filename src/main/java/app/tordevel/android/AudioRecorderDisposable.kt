/*
 * Cleans up recording and playback when the Compose effect that returned this object is disposed.
 * An active recording is stopped first through stopRecording with the held states, and then
 * stopPlayback runs on the player states.
 */
package app.tordevel.android

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

class AudioRecorderDisposable(
    val recordingState: MutableState<Boolean>,
    val recorderState: MutableState<MediaRecorder?>,
    val recordedState: MutableState<Boolean>,
    val context: Context,
    val recordingFileState: MutableState<File?>,
    val errorState: MutableState<String?>,
    val playerState: MutableState<MediaPlayer?>,
    val playingState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // This check means stopRecording runs only while a recording is in progress, while
        // playback is stopped either way.
        if (this.recordingState.value) {
            stopRecording(
                this.recorderState,
                this.recordedState,
                this.context,
                this.recordingFileState,
                this.errorState,
                this.recordingState
            )
        }
        stopPlayback(this.playerState, this.playingState)
    }
}
