package app.tordevel.android.cloud

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.ExternalAuthAction
import io.github.jan.supabase.auth.FlowType
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest

object TordevelCloud {
    val client: SupabaseClient = createSupabaseClient(
        supabaseUrl = "https://backend.example",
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
