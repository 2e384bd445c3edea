/*
 * Releases the held MediaPlayer when the owning Compose effect is disposed.
 */
package app.tordevel.android

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class AudioPlayerDisposable(
    val player: MediaPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
