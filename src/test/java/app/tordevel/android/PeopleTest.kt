/*
 * Tests invitations and member roles with two accounts on one running activity. switchTo changes
 * user by clearing the auth session, waiting for the sign-in screen and signing in again. The main
 * test takes the link from the share intent, joins as a follower, is raised to editor and is then
 * revoked. The owner and the guest each check the result after every change.
 */
package app.tordevel.android

import android.content.Intent
import android.net.Uri
import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.auth.auth
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class PeopleTest : AppDriver() {
    private fun switchTo(email: String, name: String) {
        // Waiting for the sign-in button before signIn keeps the helper from acting on the
        // previous user's screen.
        runBlocking { TordevelCloud.client.auth.clearSession() }
        waitForText(string(R.string.continue_google))
        signIn(email, name)
    }

    /**
     * Hands a VIEW intent to the running activity, the way tapping the link would.
     */
    private fun openLink(link: String) = activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    @Test
    fun invitedFollowerJoinsIsMadeEditorAndIsRevoked() {
        val (owner, guest) = newEmail("Olga") to newEmail("Gus")
        launch()
        signIn(guest, "Gus Ray")
        switchTo(owner, "Olga")
        createMemory("Club")
        click("Club")
        click(string(R.string.invite_people))
        click(string(R.string.follower_help))
        click(string(R.string.create_invitation))
        waitForText(string(R.string.invitation_link))
        click(string(R.string.share))
        // Share starts a chooser, and the link is the EXTRA_TEXT of the intent wrapped in
        // EXTRA_INTENT; either !! fails the test if it is missing.
        val link = startedIntent(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link.startsWith("https://invite.example/join/"))

        // Signed out, the link waits for the sign-in.
        runBlocking { TordevelCloud.client.auth.clearSession() }
        waitForText(string(R.string.continue_google))
        // The link is opened while signed out; after the sign-in the guest lands in "Club" as a
        // follower, without the new-moment control.
        openLink(link)
        signIn(guest, "Gus Ray")
        waitForText("Club")
        waitForText(string(R.string.follower))
        waitGone(string(R.string.new_moment))

        // With two members, each sees their own role.
        switchTo(owner, "Olga")
        waitForText(string(R.string.creator))
        click("Club")
        click(string(R.string.manage_people))
        // The member list shows the guest by initials, "Gus Ray" giving "GR".
        waitForText("GR")
        click(string(R.string.make_editor))
        // After promotion the button turns into make_follower and the role reads collaborator.
        waitForText(string(R.string.make_follower))
        waitForText(string(R.string.collaborator))
        switchTo(guest, "Gus Ray")
        click(string(R.string.collaborator))
        waitForText(string(R.string.new_moment))
        // As an editor the guest can add moments but still cannot manage people.
        waitGone(string(R.string.manage_people))

        switchTo(owner, "Olga")
        click("Club")
        click(string(R.string.manage_people))
        click("Revoke")
        waitGone("Gus Ray")
        switchTo(guest, "Gus Ray")
        // Once revoked, the guest's list is empty again.
        waitForText(string(R.string.no_memories))
    }

    @Test
    fun unknownInvitationIsInvalid() {
        launch()
        signIn(newEmail("Ivy"), "Ivy")
        // A random UUID matches no invitation, so the app reports the link as invalid.
        openLink("https://invite.example/join/${UUID.randomUUID()}")
        waitForText(string(R.string.invalid_invitation))
    }
}
