/*
 * Builds the app's font set by loading each bundled family's weight files through the read hook
 * and turning the bytes into Compose fonts. Each family is all-or-nothing: loadFamily returns null
 * on the first unreadable or empty file, and the caller then takes that family from a default
 * SvdFonts. One bad file therefore affects only its own family.
 */
package com.melnevio.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import com.melnevio.data.DebugLog

/**
 * Loads the bundled Manrope and IBM Plex Mono font families from the
 * classpath. The `read`/`log` hooks can be replaced so the fallback paths
 * (missing file, throwing read) can be exercised.
 *
 * Every fallback is logged: a family whose files are missing, empty or
 * unreadable is replaced by the system font from the default SvdFonts.
 */
internal fun loadBundledFonts(
    read: (String) -> ByteArray? = ::readBundledResource,
    log: (String) -> Unit = { DebugLog.log("Fonts", it) },
): SvdFonts {
    // Consulted only for families whose load returned null.
    val default = SvdFonts()
    return SvdFonts(
        sans = loadFamily(
            log, read, "sans",
            "Manrope-Regular.ttf" to FontWeight.Normal,
            "Manrope-Medium.ttf" to FontWeight.Medium,
            "Manrope-SemiBold.ttf" to FontWeight.SemiBold,
            "Manrope-Bold.ttf" to FontWeight.Bold,
        ) ?: default.sans,
        mono = loadFamily(
            log, read, "mono",
            "IBMPlexMono-Regular.ttf" to FontWeight.Normal,
            "IBMPlexMono-Medium.ttf" to FontWeight.Medium,
        ) ?: default.mono,
    )
}

// Reads a classpath resource, or returns null when it doesn't exist.
private fun readBundledResource(path: String): ByteArray? =
    SvdFonts::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() }

private fun loadFamily(
    log: (String) -> Unit,
    read: (String) -> ByteArray?,
    name: String,
    vararg files: Pair<String, FontWeight>,
): FontFamily? {
    // map is inline, so each return null below exits loadFamily itself and discards fonts already
    // built. A failing Medium file drops the whole family even though Regular loaded.
    val loaded = files.map { (file, weight) ->
        val bytes = try {
            // With the default hook, paths resolve under fonts/ from the classpath root.
            read("fonts/$file")
        } catch (t: Throwable) {
            // Catching Throwable turns any exception or error from the hook into a logged fallback
            // instead of letting it propagate.
            log("bundled font read failed: $file (${t.message}) — $name falls back to system font")
            return null
        }
        // A zero-length file is treated like a missing one.
        if (bytes == null || bytes.isEmpty()) {
            log("bundled font missing: $file — $name falls back to system font")
            return null
        }
        // The file name serves as the font's identity string alongside its bytes and weight.
        Font(file, bytes, weight)
    }
    // Reached only when every listed file produced a Font, so the family holds all requested
    // weights.
    return FontFamily(loaded)
}
