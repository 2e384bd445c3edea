package app.tordevel.android

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/** The stored appearance: "system", "light" or "dark", as MainActivity provides it. */
val LocalAppearance = compositionLocalOf { "system" }

/** Changes the appearance at once and keeps it for later starts. */
val LocalAppearanceSetter = staticCompositionLocalOf<(String) -> Unit> { {} }
