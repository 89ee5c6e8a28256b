/*
 * The app's named colours, read as svd.app, svd.card and so on. They are taken from the Material
 * colour scheme in force, so they follow the light or dark theme that SVDTheme sets up.
 */
package com.melnevio.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

class SvdPalette(
    /** The window background behind every section. */
    val app: Color,
    /** Cards and list rows. */
    val card: Color,
    /** Secondary text: hints, sizes, times. */
    val muted: Color,
    val accent: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
)

/** Orange is not a Material role, so it is the one fixed colour. */
private val Warning = Color(0xFFFF9500)

val svd: SvdPalette
    @Composable
    @ReadOnlyComposable
    get() = MaterialTheme.colorScheme.let {
        SvdPalette(
            app = it.background,
            card = it.surface,
            muted = it.onSurfaceVariant,
            accent = it.primary,
            success = it.tertiary,
            warning = Warning,
            danger = it.error,
        )
    }
