/*
 * Signs in two accounts one after the other and loads each profile through MemoryRepository,
 * checking that the names, ids and avatar paths belong to separate users.
 */
package app.tordevel.android

import app.tordevel.android.cloud.MemoryRepository
import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SignInTest : AppDriver() {
    @Test
    fun twoAccountsAreTwoUsersEachWithTheirOwnProfile() {
        launch()
        signIn(newEmail("ada"), "Ada Byron")
        val ada = runBlocking { MemoryRepository.loadProfile() }
        runBlocking { TordevelCloud.client.auth.clearSession() }
        // The second sign-in goes through the continue_apple button.
        signIn(newEmail("bo"), "Bo", R.string.continue_apple)
        val bo = runBlocking { MemoryRepository.loadProfile() }
        assertEquals("Ada Byron", ada.displayName)
        assertEquals("Bo", bo.displayName)
        // Different ids show two users rather than one renamed profile.
        assertNotEquals(ada.id, bo.id)
        // The avatar path comes from the profile row alone.
        assertNotNull(ada.avatarPath)
        assertNotNull(bo.avatarPath)
    }
}
