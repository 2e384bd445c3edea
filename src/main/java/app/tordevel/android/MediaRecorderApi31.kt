package app.tordevel.android

import android.content.Context
import android.media.MediaRecorder

// Wraps the MediaRecorder(Context) constructor, which exists from API 31 on.
object MediaRecorderApi31 {
    /**
     * Callers must check the SDK level first, because older devices lack this constructor.
     */
    public fun create(context: Context): MediaRecorder = MediaRecorder(context)
}
