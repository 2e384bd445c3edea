package app.tordevel.android

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.setMain
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts MainActivity as the host would and drives it against the stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner::class)
abstract class AppDriver {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var activity: ActivityController<MainActivity>
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startProcess() {
        // Robolectric keeps statics from test to test, WorkManager's instance and the session among them.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance").forEach { (type, field) ->
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Dispatchers.Main is kept from the test that first used it, with that test's main looper.
        Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())
        // The host creates the manifest's providers before the activity; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.tordevel.android.androidx-startup")
        runBlocking { TordevelCloud.client.auth.clearSession() }
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        until { TordevelCloud.client.auth.sessionStatus.value !is SessionStatus.Initializing }
        return activity.get()
    }

    /** Signs in with Google as the browser would: the account is chosen and the redirect handed back. */
    fun signIn(email: String, name: String, provider: Int = R.string.continue_google) {
        click(string(provider))
        val authorize = startedIntent(Intent.ACTION_VIEW)
        val encode = { value: String -> URLEncoder.encode(value, "UTF-8") }
        val page = URL("${authorize.data}&email=${encode(email)}&name=${encode(name)}").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        until { TordevelCloud.client.auth.sessionStatus.value is SessionStatus.Authenticated }
        waitForText(string(R.string.your_memories))
    }

    /** The next activity that the app starts with this action, as the host records it. */
    fun startedIntent(action: String): Intent {
        var started: Intent? = null
        until {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }?.also { started = it } != null
        }
        return started!!
    }

    /** Waits for the condition, running what the app posts to the main thread meanwhile. */
    fun until(timeout: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits for text shown outside the text fields. */
    fun waitForText(text: String, timeout: Long = 20_000) = until(timeout) {
        compose.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
    }

    /** The device's network comes up, which lets WorkManager run the uploads that wait for it. */
    fun networkUp() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED,
            NET_CAPABILITY_NOT_VPN).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onAvailable(connectivity.activeNetwork!!)
            it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities)
        }
    }

    fun waitGone(text: String) = until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String) {
        waitForText(text)
        // The screens scroll, so a control may first need to be brought into view.
        compose.onAllNodes(hasText(text, substring = true) and !hasSetTextAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** An e-mail that no earlier run has used, so the account starts with nothing. */
    fun newEmail(name: String) = "$name-${UUID.randomUUID().toString().take(8)}@example.com"

    fun createMemory(title: String) {
        click(string(R.string.new_memory))
        type(string(R.string.memory_name), title)
        click(string(R.string.create_memory))
        waitGone(string(R.string.create_memory))
    }

    fun createMoment(title: String, note: String) {
        click(string(R.string.new_moment))
        type(string(R.string.moment_title), title)
        type(string(R.string.moment_note), note)
        click(string(R.string.add_moment))
        waitGone(string(R.string.add_moment))
    }

    /** Signs in as a new account with one memory holding one moment, and opens that moment. */
    fun openNewMoment(name: String = "Ann") {
        launch()
        signIn(newEmail(name), name)
        createMemory("Holiday")
        click("Holiday")
        createMoment("Beach", "Sunny")
        click("Beach")
        waitForText(string(R.string.empty_moment))
    }

    fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        until { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(field).performTextReplacement(value)
    }
}
