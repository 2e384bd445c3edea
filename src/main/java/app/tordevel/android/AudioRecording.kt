package app.tordevel.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Starts a new recording into the cache, after the microphone permission; any earlier recording
 * and its playback are dropped first.
 */
fun requestRecording(
    context: Context,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    player: MutableState<MediaPlayer?>,
    playing: MutableState<Boolean>,
    recorder: MutableState<MediaRecorder?>,
    recordingFile: MutableState<File?>,
    recording: MutableState<Boolean>,
    recorded: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    stopPlayback(player, playing)
    recordingFile.value?.delete()
    val file = File(context.cacheDir, "tordevel-recording.m4a")
    val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorderApi31.create(context)
    } else {
        @Suppress("DEPRECATION") MediaRecorder()
    }
    runCatching {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setOutputFile(file.path)
        mediaRecorder.prepare()
        mediaRecorder.start()
    }.onSuccess {
        recorder.value = mediaRecorder
        recordingFile.value = file
        recording.value = true
        recorded.value = false
        error.value = null
    }.onFailure {
        mediaRecorder.release()
        file.delete()
        recordingFile.value = null
        error.value = context.getString(R.string.recording_start_failed)
    }
}

/** Ends the recording; one that holds no sound yet is dropped as too short. */
fun stopRecording(
    recorder: MutableState<MediaRecorder?>,
    recorded: MutableState<Boolean>,
    context: Context,
    recordingFile: MutableState<File?>,
    error: MutableState<String?>,
    recording: MutableState<Boolean>,
) {
    val mediaRecorder = recorder.value
    recorder.value = null
    recording.value = false
    // stop() throws when nothing was recorded, as when it follows start() at once.
    val stopped = runCatching { mediaRecorder?.stop() }.isSuccess
    mediaRecorder?.release()
    val file = recordingFile.value
    if (stopped && file != null && file.length() > 0) {
        recorded.value = true
    } else {
        file?.delete()
        recordingFile.value = null
        recorded.value = false
        error.value = context.getString(R.string.recording_too_short)
    }
}

fun stopPlayback(player: MutableState<MediaPlayer?>, playing: MutableState<Boolean>) {
    player.value?.release()
    player.value = null
    playing.value = false
}

@Composable
fun RecordingDialog(onSave: (File) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val recording = remember { mutableStateOf(false) }
    val recorded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error.value = context.getString(R.string.microphone_permission)
    }
    val startRecording = remember { RequestRecordingAction(context, permission, player, playing, recorder, recordingFile, recording, recorded, error) }
    val recordAgain = remember { RecordAgainAction(context, permission, player, playing, recorder, recordingFile, recording, recorded, error) }
    val stopRecording = remember { StopRecordingAction(recorder, recorded, context, recordingFile, error, recording) }
    DisposableEffect(Unit) {
        AudioRecorderDisposable(recording, recorder, recorded, context, recordingFile, error, player, playing)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.audio_recording)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(when {
                    recording.value -> R.string.recording
                    playing.value -> R.string.playing_recording
                    recorded.value -> R.string.recording_ready
                    else -> R.string.ready_record
                }))
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                when {
                    recording.value -> Button(onClick = stopRecording) { Text(stringResource(R.string.stop_recording)) }
                    recorded.value -> {
                        OutlinedButton(onClick = {
                            if (playing.value) {
                                stopPlayback(player, playing)
                            } else {
                                runCatching {
                                    MediaPlayer().apply {
                                        setDataSource(recordingFile.value!!.path)
                                        setOnCompletionListener { stopPlayback(player, playing) }
                                        prepare()
                                        start()
                                    }
                                }.onSuccess {
                                    player.value = it
                                    playing.value = true
                                }
                            }
                        }) { Text(stringResource(if (playing.value) R.string.stop_preview else R.string.preview_recording)) }
                        OutlinedButton(onClick = recordAgain) { Text(stringResource(R.string.record_again)) }
                    }
                    else -> Button(onClick = startRecording) { Text(stringResource(R.string.start_recording)) }
                }
            }
        },
        confirmButton = {
            if (recorded.value && !recording.value) {
                Button(onClick = {
                    stopPlayback(player, playing)
                    recordingFile.value?.let(onSave)
                }) { Text(stringResource(R.string.save_recording)) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
