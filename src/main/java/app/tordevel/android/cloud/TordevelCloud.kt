package app.tordevel.android.cloud

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.ExternalAuthAction
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest

object TordevelCloud {
    /** Read from the system property tordevel.backend_url, so a run can point it elsewhere. */
    val backendUrl: String = System.getProperty("tordevel.backend_url") ?: "https://backend.example"

    /** The media server that uploads and downloads both use (tordevel.media_url). */
    val mediaUrl: String = System.getProperty("tordevel.media_url") ?: "https://media.keepsake-cloud.example"

    val client: SupabaseClient = createSupabaseClient(
        supabaseUrl = backendUrl,
        supabaseKey = "YOUR_SUPABASE_PUBLISHABLE_KEY",
    ) {
        install(Auth) {
            scheme = "tordevel"
            host = "auth-callback"
            // With PKCE the returned code is exchanged in-app with a verifier.
            flowType = FlowType.PKCE
            // External sign-in opens in Custom Tabs.
            defaultExternalAuthAction = ExternalAuthAction.CustomTabs()
        }
        install(Postgrest)
    }
}
