/*
 * Defines the app's fixed color palette, builds light and dark Material 3 color schemes from it,
 * and wraps content in a MaterialTheme using the chosen scheme. GuendaTheme picks the scheme from
 * its darkTheme flag, light by default. After each successful composition it tints the hosting
 * activity's status bar to the scheme's background and its navigation bar to the scheme's surface,
 * and sets bar icon contrast to match. Typography is the Material default.
 */
package mx.com.calnetia.android.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

val GuendaGreen = Color(0xFF079B4B)
val GuendaGreenDark = Color(0xFF056A35)
val GuendaSoftGreen = Color(0xFFEAF8EF)
/**
 * The JvmName keeps this lowercase alias's getter from clashing on the JVM with the identically
 * named getter generated for GuendaSoftGreen.
 */
@get:JvmName("guendaSoftGreenAlias")
val guendaSoftGreen = GuendaSoftGreen
val GuendaBackground = Color(0xFFF8FBF9)
val GuendaLine = Color(0xFFDFE7E2)
val GuendaInk = Color(0xFF17201B)
val GuendaMuted = Color(0xFF64726A)
val GuendaDanger = Color(0xFFE84040)
val GuendaWarning = Color(0xFFF59B23)

private val LightScheme = lightColorScheme(
    primary = GuendaGreen,
    onPrimary = Color.White,
    primaryContainer = GuendaSoftGreen,
    onPrimaryContainer = GuendaGreenDark,
    secondary = Color(0xFF3E7C5C),
    background = GuendaBackground,
    onBackground = GuendaInk,
    surface = Color.White,
    onSurface = GuendaInk,
    surfaceVariant = Color(0xFFF3F7F4),
    onSurfaceVariant = GuendaMuted,
    error = GuendaDanger,
    outline = GuendaLine,
)

/**
 * Roles not set here, such as error and secondary, keep the Material dark defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF5DD88E),
    onPrimary = Color(0xFF00391A),
    primaryContainer = Color(0xFF075C30),
    onPrimaryContainer = Color(0xFFB6F4CB),
    surface = Color(0xFF171D18),
    onSurface = Color(0xFFE5EEE7),
    surfaceVariant = Color(0xFF222A24),
    onSurfaceVariant = Color(0xFFB7C4BA),
    background = Color(0xFF101511),
    onBackground = Color(0xFFE5EEE7),
    outline = Color(0xFF3C4940),
)

@Composable
fun GuendaTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    val scheme = if (darkTheme) DarkScheme else LightScheme
    val view = LocalView.current
    // Edit mode, as in previews, has no real Activity window, so the window changes are skipped.
    if (!view.isInEditMode) {
        SideEffect {
            // The view's context must be the Activity itself for this cast to succeed.
            val window = (view.context as Activity).window
            window.statusBarColor = scheme.background.toArgb()
            window.navigationBarColor = scheme.surface.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // A light bar appearance gives dark icons, which contrast with the light scheme's
                // pale bars.
                isAppearanceLightStatusBars = !darkTheme
                isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }
    MaterialTheme(colorScheme = scheme, typography = Typography(), content = content)
}
