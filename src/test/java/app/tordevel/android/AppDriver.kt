package app.tordevel.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Starts MainActivity as the host would and drives it against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppDriver {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var activity: ActivityController<MainActivity>
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startProcess() {
        // Robolectric keeps statics from test to test, WorkManager's instance and the session among them.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        // The host creates the manifest's providers before the activity; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.tordevel.android.androidx-startup")
        runBlocking { TordevelCloud.client.auth.clearSession() }
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitUntil(20_000) { TordevelCloud.client.auth.sessionStatus.value !is SessionStatus.Initializing }
        return activity.get()
    }

    /** Signs in with Google as the browser would: the account is chosen and the redirect handed back. */
    fun signIn(email: String, name: String = email.substringBefore('@').replaceFirstChar { it.uppercase() }) {
        click(string(R.string.continue_google))
        var authorize: Intent? = null
        compose.waitUntil(10_000) { shadowOf(app).nextStartedActivity?.also { authorize = it } != null }
        val encode = { value: String -> URLEncoder.encode(value, "UTF-8") }
        val page = URL("${authorize!!.data}&email=${encode(email)}&name=${encode(name)}").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        compose.waitUntil(20_000) { TordevelCloud.client.auth.sessionStatus.value is SessionStatus.Authenticated }
        waitForText(string(R.string.your_memories))
    }

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun waitForText(text: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    fun type(label: String, value: String) {
        waitForText(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }
}
