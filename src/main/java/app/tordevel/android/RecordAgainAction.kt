/*
 * Wraps a requestRecording call as a no-argument function so it can be handed over as a callback.
 * Invoking it forwards the context, the microphone permission launcher and every captured state to
 * requestRecording.
 */
package app.tordevel.android

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

class RecordAgainAction(
    val context: Context,
    val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    val playerState: MutableState<MediaPlayer?>,
    val playingState: MutableState<Boolean>,
    val recorderState: MutableState<MediaRecorder?>,
    val recordingFileState: MutableState<File?>,
    val recordingState: MutableState<Boolean>,
    val recordedState: MutableState<Boolean>,
    val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val ctx = this.context;
        val permission = this.microphonePermission;
        val player = this.playerState;
        val playing = this.playingState;
        val recorder = this.recorderState;
        val recordingFile = this.recordingFileState;
        val recording = this.recordingState;
        val recorded = this.recordedState;
        val error = this.errorState;
        // Arguments go by position, so their order must match requestRecording's parameters.
        // recordingState and recordedState share a type, so swapping them would still compile but
        // would mix up the two flags.
        requestRecording(
            ctx,
            permission,
            player,
            playing,
            recorder,
            recordingFile,
            recording,
            recorded,
            error,
        )
        return;
    }
}
