/*
 * Starts a Supabase auth sign-in with the Google provider on the shared TordevelCloud client.
 */
package app.tordevel.android

import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google

suspend fun signInWithGoogle() {
    TordevelCloud.client.auth.signInWith(Google)
}
