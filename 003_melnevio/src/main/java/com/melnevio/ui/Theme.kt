/*
 * Defines a light and a dark Material 3 color scheme and a composable that installs one of them
 * into MaterialTheme for the content it wraps. The light scheme draws on the named palette values,
 * while the dark scheme mostly uses inline literals. The choice between them defaults to the
 * system dark-mode setting.
 */
package com.melnevio.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// macOS-inspired color palette
private val MacBlue = Color(0xFF007AFF)
/**
 * MacBlue, MacGray, MacRed and MacGreen become the light scheme's primary, secondary, error and
 * tertiary colors.
 */
private val MacGray = Color(0xFF8E8E93)
private val MacRed = Color(0xFFFF3B30)
private val MacGreen = Color(0xFF34C759)
private val MacOrange = Color(0xFFFF9500)

// Light theme colors
private val LightBackground = Color(0xFFF5F5F7)
/**
 * LightOnSurface serves as both onBackground and onSurface, so text matches on background and
 * surface.
 */
private val LightSurface = Color(0xFFFFFFFF)
private val LightSurfaceVariant = Color(0xFFF0F0F0)
private val LightOnSurface = Color(0xFF1D1D1F)
private val LightOnSurfaceVariant = Color(0xFF86868B)
private val LightOutline = Color(0xFFD2D2D7)
private val LightOutlineVariant = Color(0xFFE8E8ED)

// Dark theme colors
private val DarkBackground = Color(0xFF1A1A2E)
private val DarkSurface = Color(0xFF2A2A3E)
private val DarkSurfaceVariant = Color(0xFF3A3A50)
private val DarkOnSurface = Color(0xFFF5F5F7)
private val DarkOnSurfaceVariant = Color(0xFF98989D)
/**
 * DarkSurfaceVariant, DarkOutline and DarkOutlineVariant share one value, so dark-mode outlines
 * match surfaceVariant fills.
 */
private val DarkOutline = Color(0xFF3A3A50)
private val DarkOutlineVariant = Color(0xFF3A3A50)

/**
 * Any role not passed here keeps the default that lightColorScheme supplies.
 */
private val LightColorScheme = lightColorScheme(
    primary = MacBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE5F1FF),
    onPrimaryContainer = Color(0xFF001D36),
    secondary = MacGray,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8E8ED),
    onSecondaryContainer = Color(0xFF1D1D1F),
    tertiary = MacGreen,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD4F5DC),
    onTertiaryContainer = Color(0xFF002106),
    error = MacRed,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    background = LightBackground,
    onBackground = LightOnSurface,
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceVariant,
    outline = LightOutline,
    outlineVariant = LightOutlineVariant
)

/**
 * Its tertiary literal equals MacGreen's value but is separate, so editing MacGreen changes only
 * the light scheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF667EEA),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3A4A8A),
    onPrimaryContainer = Color(0xFFD1E4FF),
    secondary = Color(0xFF98989D),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF3A3A50),
    onSecondaryContainer = Color(0xFFF5F5F7),
    tertiary = Color(0xFF34C759),
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF003910),
    onTertiaryContainer = Color(0xFFD4F5DC),
    error = Color(0xFFFF6B6B),
    onError = Color.White,
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    background = DarkBackground,
    onBackground = DarkOnSurface,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceVariant,
    outline = DarkOutline,
    outlineVariant = DarkOutlineVariant
)

/**
 * darkTheme is read from isSystemInDarkTheme() during composition, so the theme follows system
 * changes unless a caller passes a fixed value.
 */
@Composable
fun SVDTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Typography() is the stock Material 3 type scale, so text styles are the same in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography(),
        content = content
    )
}
