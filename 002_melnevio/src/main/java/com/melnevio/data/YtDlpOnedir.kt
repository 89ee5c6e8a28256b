/*
 * A onedir yt-dlp bundle is a folder shipped beside the app holding the yt-dlp program and the
 * files it loads. Installers and archives do not always keep the program's execute bit, so it is
 * set again here before anything runs it.
 */
package com.melnevio.data

import java.io.File

object YtDlpOnedir {
    /** [bundlePath] is the bundled program or its folder; null (no bundle) does nothing. */
    fun ensureInstalledForBundle(bundlePath: String?) {
        val given = File(bundlePath ?: return)
        val binary = if (given.isDirectory) File(given, YtDlpBinary.binaryName()) else given
        if (!binary.isFile) {
            DebugLog.log("yt-dlp", "bundled yt-dlp not found at $binary")
            return
        }
        if (!binary.canExecute() && !binary.setExecutable(true, false))
            DebugLog.log("yt-dlp", "could not make $binary executable")
    }
}
