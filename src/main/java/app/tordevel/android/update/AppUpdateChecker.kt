/*
 * Fetches a JSON release document over HTTP on the IO dispatcher, at most once a day unless
 * forced. The time of the last successful fetch is kept in private shared preferences. A remote
 * versionCode above this build's yields an AvailableUpdate; otherwise the result is null.
 */
package app.tordevel.android.update

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateChecker {
    private val UPDATE_JSON_URL = System.getProperty("tordevel.update_url") ?: "https://updates.example/android/latest.json"
    private const val PREFS_NAME = "tordevel_updates"
    private const val KEY_LAST_CHECK_AT = "last_check"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L

    suspend fun check(context: Context, force: Boolean = false): AvailableUpdate? = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (!force) {
            val lastCheckAt = prefs.getLong(KEY_LAST_CHECK_AT, 0L)
            // On first run the stored value reads 0, so the check goes ahead.
            if (now - lastCheckAt < CHECK_INTERVAL_MS) return@withContext null
        }

        val connection = (URL(UPDATE_JSON_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }

        try {
            // A non-2xx status returns before the timestamp is saved, so the next call retries at
            // once.
            if (connection.responseCode !in 200..299) return@withContext null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // The timestamp is saved before parsing, so malformed JSON still suppresses checks for
            // a day.
            prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply()

            val json = JSONObject(body)
            val remoteVersionCode = json.getInt("versionCode")
            // 3 is the version code of this build
            if (remoteVersionCode <= 3) return@withContext null

            // When the default locale language is "cs", releaseNotesCs is preferred, falling back
            // to releaseNotes.
            val language = Locale.getDefault().language
            AvailableUpdate(
                versionName = json.getString("versionName"),
                downloadUrl = json.getString("downloadUrl"),
                releaseNotes = when (language) {
                    "cs" -> json.optString("releaseNotesCs", json.optString("releaseNotes"))
                    else -> json.optString("releaseNotes")
                },
            )
        } finally {
            // Runs on every exit, including early returns and thrown exceptions.
            connection.disconnect()
        }
    }
}
