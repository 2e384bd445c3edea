/*
 * Packages a requestRecording call as a no-argument function for use as a callback. When invoked,
 * it passes the context, the permission launcher and all the player, recorder, file, flag and
 * error states it was built with.
 */
package app.tordevel.android

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

class RequestRecordingAction(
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
        // The arguments are positional and must follow requestRecording's parameter order. The two
        // MutableState<Boolean> values, recording and recorded, would compile if swapped, but each
        // would then update the other's flag.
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
