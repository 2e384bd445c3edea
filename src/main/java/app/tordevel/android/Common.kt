package app.tordevel.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.tordevel.android.cloud.CloudMember
import app.tordevel.android.cloud.MediaCache
import app.tordevel.android.ui.theme.BrandIndigo
import java.io.File

/** Up to two initials, from the first letters of the name's first two words. */
fun authorInitials(name: String): String =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }

@Composable
fun roleTitle(role: String): String = stringResource(
    when (role) {
        "creator" -> R.string.creator
        "collaborator" -> R.string.collaborator
        else -> R.string.follower
    }
)

fun CloudMember.revokeButtonLabel(): String = "Revoke"

/**
 * Runs load when the keys change and shows its result through content; a failure shows
 * could_not_load with try_again.
 */
@Composable
fun <T> Loader(vararg keys: Any?, load: suspend () -> T, content: @Composable (T) -> Unit) {
    var attempt by remember { mutableIntStateOf(0) }
    var result by remember(*keys) { mutableStateOf<Result<T>?>(null) }
    LaunchedEffect(attempt, *keys) { result = runCatching { load() } }
    val loaded = result ?: return Text("…", Modifier.padding(16.dp))
    loaded.onSuccess { content(it) }.onFailure {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.could_not_load))
            Button(onClick = { result = null; attempt++ }) { Text(stringResource(R.string.try_again)) }
        }
    }
}

/** An image file loaded off the main thread; null until it is there or when there is none. */
@Composable
fun rememberImage(vararg keys: Any?, file: suspend () -> File?): ImageBitmap? {
    val image by produceState<ImageBitmap?>(null, *keys) {
        value = runCatching { file()?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() } }.getOrNull()
    }
    return image
}

/** The avatar of a user, or their initials while it is missing. */
@Composable
fun Avatar(userId: String?, path: String?, name: String, size: Dp = 36.dp) {
    val context = LocalContext.current
    val image = rememberImage(userId, path) { MediaCache.avatar(context, userId, path) }
    Box(
        Modifier.size(size).clip(CircleShape).background(BrandIndigo.copy(alpha = 0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(image, contentDescription = name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(authorInitials(name), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
    }
}
