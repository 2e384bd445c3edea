/*
 * Wraps a stopRecording call as a no-argument function, passing the recorder, flags, context, file
 * and error states it was built with.
 */
package app.tordevel.android

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import java.io.File

class StopRecordingAction(
    val recorderState: MutableState<MediaRecorder?>,
    val recordedState: MutableState<Boolean>,
    val context: Context,
    val recordingFileState: MutableState<File?>,
    val errorState: MutableState<String?>,
    val recordingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val recorder = this.recorderState;
        val recorded = this.recordedState;
        val ctx = this.context;
        val recordingFile = this.recordingFileState;
        val error = this.errorState;
        val recording = this.recordingState;
        // The arguments are positional, and recordedState and recordingState are both
        // MutableState<Boolean>, so swapping them compiles but mixes up the flags.
        stopRecording(
            recorder,
            recorded,
            ctx,
            recordingFile,
            error,
            recording,
        )
        return;
    }
}
