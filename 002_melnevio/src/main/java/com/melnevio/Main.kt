/*
 * Starts the desktop app by setting the macOS appearance, initializing Sentry error reporting,
 * logging the OS and Java environment and removing leftover cookie files, then runs the Compose
 * application inside a catch-all that reports any startup failure, writes it to a file and shows
 * it in a dialog. The file also holds desktop helpers for the UI: bundled fonts that load on first
 * use, a folder picker that differs by platform, and a call that opens a folder in the file
 * manager.
 */
package com.melnevio

import androidx.compose.ui.window.application
import com.melnevio.data.CookieArgs
import com.melnevio.data.DebugLog
import com.melnevio.presentation.MainViewModel
import com.melnevio.ui.SvdFonts
import com.melnevio.ui.loadBundledFonts
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.UIManager

private const val SENTRY_DSN =
    "https://public-key-placeholder@o0.ingest.sentry.example/0"

fun main() {
    // Make titlebar & dialogs match light/dark mode (macOS)
    if (System.getProperty("os.name").lowercase().contains("mac")) {
        // Set first in main, before the application opens any window or dialog.
        System.setProperty("apple.awt.application.appearance", "system")
    }

    // Sentry starts before anything else can fail, so its uncaught-exception handler and the catch
    // block below both have a configured client to report to.
    initSentry()
    DebugLog.log(
        "App",
        "SVD ${MainViewModel.APP_VERSION} starting. os=${System.getProperty("os.name")} " +
            "${System.getProperty("os.version")} java=${System.getProperty("java.version")}"
    )
    DebugLog.log("App", "Debug log path: ${DebugLog.path}")
    CookieArgs.cleanupLeftovers() // remove leftover cookie files
    // This file is written only when startup throws, and each failure overwrites it rather than
    // appending.
    val logFile = File(System.getProperty("user.home"), "svd-error.log")
    try {
        // Try to use the system Look & Feel so Swing file dialogs match the platform.
        try {
            // A failure here is ignored, and dialogs then keep Swing's default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        } catch (_: Exception) {
        }
        // application blocks until the app exits, so the catch below covers anything that
        // propagates out of it on this thread, not just the first moments of startup.
        application { App() }
    } catch (t: Throwable) {
        // Capture any top-level Throwable (not just Exception) so java.lang.Error
        // failures are forwarded to Sentry too, then show an error dialog with the
        // log path.
        Sentry.captureException(t)
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        // The log file gets the full stack trace, while the dialog shows only the message and the
        // log path.
        val message = "SVD Startup Error:\n${t.message}\n\nStack trace:\n$sw"
        logFile.writeText(message)
        JOptionPane.showMessageDialog(
            null,
            "SVD failed to start.\nError log saved to: ${logFile.absolutePath}\n\nError: ${t.message}",
            "SVD Error",
            JOptionPane.ERROR_MESSAGE,
        )
    }
}

private fun initSentry() {
    // Sets DSN, environment, release, uncaught-handler, diagnostics, and beforeSend.
    Sentry.init { options ->
        options.dsn = SENTRY_DSN
        // Runs with app.resources.dir set report as "development".
        options.environment =
            if (System.getProperty("app.resources.dir") != null) "development" else "production"
        // The release string matches the version in the startup log line, so events can be matched
        // to the debug log.
        options.release = "svd@${MainViewModel.APP_VERSION}"
        options.isEnableUncaughtExceptionHandler = true
        // Diagnostic logging level
        options.setDiagnosticLevel(SentryLevel.WARNING)
        // Drop events coming from the maintainer's own account; tag the rest with
        // OS and Java details.
        options.beforeSend =
            SentryOptions.BeforeSendCallback { event, _ ->
                if (System.getProperty("user.name")?.lowercase() == "appmaintainer") {
                    null // Drop the event, don't send to Sentry
                } else {
                    // A missing system property is tagged as "unknown" rather than left unset.
                    event.setTag("os.name", System.getProperty("os.name") ?: "unknown")
                    event.setTag("os.version", System.getProperty("os.version") ?: "unknown")
                    event.setTag("java.version", System.getProperty("java.version") ?: "unknown")
                    event
                }
            }
    }
}

// Bundled fonts, loaded once on first use.
internal val svdFonts: SvdFonts by lazy { loadBundledFonts() }

/**
 * Opens a folder selection dialog and returns the selected path, or null if canceled.
 * On macOS, uses the native FileDialog. Other platforms use JFileChooser.
 */
internal fun selectFolder(currentDir: String?, title: String): String? =
    if (System.getProperty("os.name").lowercase().contains("mac")) {
        // macOS: use native FileDialog in directory-selection mode
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        // The dialog is modal, so setting isVisible to true blocks until the user closes it, and
        // the property reset below runs only after that.
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        dialog.directory = currentDir
        dialog.isVisible = true
        // The property is reset so later FileDialogs open in normal file mode again.
        System.setProperty("apple.awt.fileDialogForDirectories", "false")
        // The chosen folder is the file name inside the returned directory; a cancel leaves the file null.
        if (dialog.directory != null && dialog.file != null) File(dialog.directory, dialog.file).absolutePath
        else null
    } else {
        // Windows/Linux: use JFileChooser
        JFileChooser(currentDir).apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = title
        }.let {
            // Any result other than approval, such as cancel or close, returns null.
            if (it.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) it.selectedFile.absolutePath else null
        }
    }

/** Opens the folder at [path] in the OS file manager. */
internal fun openFolder(path: String?) {
    try {
        // A null path makes the File constructor throw, and the catch below absorbs it, so the
        // call then does nothing.
        val dir = File(path)
        if (dir.exists() && dir.isDirectory) {
            // Paths that don't exist and plain files are skipped without any message.
            Desktop.getDesktop().open(dir)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
