package com.zensarix.vault.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Design token colors.
 */
object Tokens {
    /** Primary color and its pressed state. */
    val primary: Color = Color(0xFF007DFF)
    val primaryPressed: Color = Color(0xFF0062CC)

    /** Text on primary-colored backgrounds. */
    val textInverse: Color = Color(0xFFFFFFFF)

    /**
     * Page background, slightly gray so white Surface cards stand out.
     */
    val background: Color = Color(0xFFF2F2F7)

    val surface: Color = Color(0xFFFFFFFF)

    /**
     * Mapped to surfaceVariant in the light scheme.
     */
    val surfacePressed: Color = Color(0xFFECECEF)

    val textPrimary: Color = Color(0xFF1A1A1A)

    /** Secondary text. */
    val textSecondary: Color = Color(0xFF8A8A8E)

    /** Borders and dividers. */
    val border: Color = Color(0xFFE5E5EA)

    /**
     * Used as tertiary in the light scheme.
     */
    val success: Color = Color(0xFF34C759)
    val warning: Color = Color(0xFFFF9F0A)

    /**
     * Shared by the light and dark schemes as the error color.
     */
    val error: Color = Color(0xFFFF3B30)

    /** Translucent primary used as selection background. */
    val selectionBg: Color = Color(0x1A007DFF)
}
