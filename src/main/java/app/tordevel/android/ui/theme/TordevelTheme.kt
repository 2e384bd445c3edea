/*
 * Provides the app's Material 3 colours: public brand colours, private dark and light schemes, and
 * a composable that applies one of the schemes to its content.
 */
package app.tordevel.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public so other code can use the brand colours; both schemes take primary and secondary from
 * here.
 */
val BrandBlue   = Color(0xFF22B6FF)
val BrandIndigo = Color(0xFF4357FF)
val BrandViolet = Color(0xFF963BFF)
private val DeepNavy    = Color(0xFF061326)
private val DeepPurple  = Color(0xFF13072D)
private val CardColor   = Color(0xFF20212A)

/**
 * Roles not listed here keep the darkColorScheme defaults.
 */
private val TordevelDarkColors: ColorScheme = darkColorScheme(
    primary      = BrandIndigo,
    onPrimary    = Color.White,
    secondary    = BrandViolet,
    background   = DeepNavy,
    onBackground = Color.White,
    surface      = CardColor,
    onSurface    = Color.White,
)

/**
 * Also sets surfaceVariant and outline, which the dark scheme leaves at their defaults.
 */
private val TordevelLightColors: ColorScheme = lightColorScheme(
    primary          = BrandIndigo,
    onPrimary        = Color.White,
    secondary        = BrandViolet,
    background       = Color(0xFFF4F7FF),
    onBackground     = Color(0xFF101528),
    surface          = Color(0xFFFFFFFF),
    onSurface        = Color(0xFF101528),
    surfaceVariant   = Color(0xFFE8EEFA),
    outline          = Color(0xFFCBD4E5),
)

/**
 * darkTheme defaults to the system setting; passing false forces the light scheme.
 */
@Composable
fun TordevelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) TordevelDarkColors else TordevelLightColors,
        content = content,
    )
}
