/*
 * Builds one fixed dark Material 3 color scheme and a composable wrapper that applies it to
 * whatever content it hosts.
 */
package com.jaltaren.align.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed here keep the default values from darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D1B2A),
    primaryContainer = Color(0xFF1A3A5C),
    onPrimaryContainer = Color(0xFFD6EAFF),
    secondary = Color(0xFF80CBC4),
    onSecondary = Color(0xFF0D2925),
    background = Color(0xFF0E0E0E),
    onBackground = Color(0xFFE0E0E0),
    surface = Color(0xFF121212),
    onSurface = Color(0xFFE0E0E0),
    surfaceVariant = Color(0xFF1E1E1E),
    onSurfaceVariant = Color(0xFFBDBDBD),
    error = Color(0xFFCF6679),
    onError = Color(0xFF1E1E1E),
    outline = Color(0xFF444444),
    surfaceContainerHighest = Color(0xFF2A2A2A)
)

@Composable
fun JaltaRenAlignTheme(content: @Composable () -> Unit) {
    // The dark scheme is applied unconditionally, whatever the system setting, with no light or
    // dynamic alternative.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
