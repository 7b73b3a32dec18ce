package com.zensarix.vault.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Maps the design tokens onto the Material 3 light scheme; unset roles keep the M3 defaults.
 */
private val LightColors: ColorScheme =
   lightColorScheme(
      primary = Tokens.primary,
      onPrimary = Tokens.textInverse,
      primaryContainer = Tokens.selectionBg,

      tertiary = Tokens.success,

      background = Tokens.background,
      onBackground = Tokens.textPrimary,
      surface = Tokens.surface,
      onSurface = Tokens.textPrimary,
      surfaceVariant = Tokens.surfacePressed,
      onSurfaceVariant = Tokens.textSecondary,

      error = Tokens.error,

      outline = Tokens.border,
   )

/**
 * Dark scheme: primary, onPrimary and error come from the tokens, the neutrals are fixed dark colors.
 */
private val DarkColors: ColorScheme =
   darkColorScheme(
      primary = Tokens.primary,
      onPrimary = Tokens.textInverse,

      background = Color(0xFF000000),
      onBackground = Color(0xFFFFFFFF),
      surface = Color(0xFF1C1C1E),
      onSurface = Color(0xFFFFFFFF),
      surfaceVariant = Color(0xFF2C2C2E),
      onSurfaceVariant = Color(0xFF98989F),

      error = Tokens.error,

      outline = Color(0xFF38383A),
   )

/**
 * App theme; follows the system dark mode unless [darkTheme] is given.
 */
@Composable
fun ZensaRixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both schemes are built once at top level, so switching mode only picks one. Only primary,
    // onPrimary and error follow the tokens in both. Other token edits change light mode only, and
    // dark mode keeps the M3 defaults for primaryContainer and tertiary.
    val colors = if (darkTheme) DarkColors else LightColors
    // Typography and shapes are not passed, so they stay at the Material 3 defaults.
    MaterialTheme(colorScheme = colors, content = content)
}
