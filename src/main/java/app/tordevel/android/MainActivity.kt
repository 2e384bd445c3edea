/*
 * Routes incoming intents and applies the saved appearance setting. Each intent, whether it
 * arrives at creation or later through onNewIntent, goes to the Supabase auth deeplink handler and
 * is checked for a join link. A valid link's UUID becomes pendingInvitation, which TordevelApp
 * receives and clears through invitationConsumed. The stored appearance choice sets dark mode and
 * the system bar styling, and is exposed with its setter through composition locals.
 */
package app.tordevel.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.tordevel.android.cloud.TordevelCloud
import app.tordevel.android.ui.theme.TordevelTheme
import io.github.jan.supabase.auth.handleDeeplinks
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a token set from onNewIntent reaches TordevelApp without recreating the
     * activity. It goes back to null through invitationConsumed.
     */
    var pendingInvitation by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TordevelCloud.client.handleDeeplinks(intent)
        pendingInvitation = invitationToken(intent)
        setContent {
            val context = LocalContext.current
            // remember reads the preference only on first composition; later changes come through
            // the setter below, which updates this state and persists it. A missing value falls
            // back to "system".
            var appearance by remember {
                mutableStateOf(context.getSharedPreferences("tordevel_settings", MODE_PRIVATE)
                    .getString("appearance", "system") ?: "system")
            }
            val systemDark = isSystemInDarkTheme()
            // Example: "system" with the device in dark mode gives true, while "light" gives false
            // whatever the device uses.
            val dark = appearance == "dark" || (appearance == "system" && systemDark)

            TordevelTheme(darkTheme = dark) {
                // Keyed on dark, so the bar styles are applied again each time the theme flips,
                // keeping both bars transparent over the content.
                LaunchedEffect(dark) {
                    enableEdgeToEdge(
                        statusBarStyle = if (dark) {
                            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                        } else {
                            SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                        },
                        navigationBarStyle = if (dark) {
                            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                        } else {
                            SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                        },
                    )
                }
                CompositionLocalProvider(
                    LocalAppearance provides appearance,
                    LocalAppearanceSetter provides {
                        appearance = it
                        context.getSharedPreferences("tordevel_settings", MODE_PRIVATE)
                            .edit().putString("appearance", it).apply()
                    },
                ) {
                    TordevelApp(
                        invitationToken = pendingInvitation,
                        invitationConsumed = { pendingInvitation = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later reads of intent see this link instead of
        // the launch intent.
        setIntent(intent)
        TordevelCloud.client.handleDeeplinks(intent)
        // An intent without a valid join link sets null here, dropping any token not yet consumed.
        pendingInvitation = invitationToken(intent)
    }

    // Accepts only https://<host>/join/<uuid> links and returns the UUID segment
    fun invitationToken(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        if (uri.scheme != "https" || uri.host != "invite.example") return null
        val segments = uri.pathSegments
        // Example: /join/123e4567-e89b-12d3-a456-426614174000 returns the UUID, /join/abc fails
        // parsing and gives null, and /join/a/b has three segments and gives null.
        return segments.takeIf { it.size == 2 && it[0] == "join" }?.get(1)
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
    }
}
