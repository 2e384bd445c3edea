/*
 * Checks the start screen: sign-in when there is no session, and the memory list after the
 * activity is destroyed and relaunched with a stored session.
 */
package app.tordevel.android

import org.junit.Test

class StartTest : AppDriver() {
    @Test
    fun opensOnSignInWhenSignedOutAndOnTheMemoriesWithAStoredSession() {
        launch()
        waitForText(string(R.string.continue_google))
        signIn("start@example.com", "Start")
        activity.pause().stop().destroy()
        launch()
        waitForText(string(R.string.your_memories))
    }
}
