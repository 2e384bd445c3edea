/*
 * Starts a Supabase auth sign-in with the Apple provider on the shared client.
 */
package app.tordevel.android

import app.tordevel.android.cloud.TordevelCloud
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Apple

suspend fun signInWithApple() {
    TordevelCloud.client.auth.signInWith(Apple)
}
