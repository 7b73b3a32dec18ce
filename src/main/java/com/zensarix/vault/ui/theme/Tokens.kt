package com.zensarix.vault.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Design token colors.
 */
object Tokens {
    /** Primary color and its pressed state. */
    val Primary: Color = Color(0xFF007DFF)
    val PrimaryPressed: Color = Color(0xFF0062CC)

    /** Text on primary-colored backgrounds. */
    val TextInverse: Color = Color(0xFFFFFFFF)

    /**
     * Page background, slightly gray so white Surface cards stand out.
     */
    val Background: Color = Color(0xFFF2F2F7)

    val Surface: Color = Color(0xFFFFFFFF)

    /**
     * Mapped to surfaceVariant in the light scheme.
     */
    val SurfacePressed: Color = Color(0xFFECECEF)

    val TextPrimary: Color = Color(0xFF1A1A1A)

    /** Secondary text. */
    val TextSecondary: Color = Color(0xFF8A8A8E)

    /** Borders and dividers. */
    val Border: Color = Color(0xFFE5E5EA)

    /**
     * Used as tertiary in the light scheme.
     */
    val Success: Color = Color(0xFF34C759)
    val Warning: Color = Color(0xFFFF9F0A)

    /**
     * Shared by the light and dark schemes as the error color.
     */
    val Error: Color = Color(0xFFFF3B30)

    /** Translucent primary used as selection background. */
    val SelectionBg: Color = Color(0x1A007DFF)
}
