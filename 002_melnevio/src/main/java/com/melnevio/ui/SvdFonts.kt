/*
 * The app's two font families: sans for the interface and mono for paths, sizes and speeds.
 * loadBundledFonts fills them from the bundled files; the defaults are the system families.
 */
package com.melnevio.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

data class SvdFonts(
    val sans: FontFamily = FontFamily.SansSerif,
    val mono: FontFamily = FontFamily.Monospace,
)

val LocalSvdFonts = staticCompositionLocalOf { SvdFonts() }
