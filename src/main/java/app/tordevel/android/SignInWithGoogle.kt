package app.tordevel.android

import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google

suspend fun signInWithGoogle() {
    val auth = TordevelCloud.client.auth
    val provider = Google
    // No catch here, so sign-in errors propagate to the caller.
    auth.signInWith(provider)
}
