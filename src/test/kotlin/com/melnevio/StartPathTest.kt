/*
 * The program's start path: App(), as main() runs it, opens the main window (under Xvfb), read and
 * driven through the window's accessibility tree. It shows the main screen, the Watch dialog takes
 * the saved cleanup default, a language picked in the settings menu redraws it and is kept, and
 * closing the window ends the program.
 */
package com.melnevio

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.awaitApplication
import com.melnevio.i18n.Language
import com.melnevio.i18n.StringResources
import com.melnevio.presentation.MainViewModel
import java.awt.Window
import java.awt.event.WindowEvent
import javax.accessibility.AccessibleContext
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

class StartPathTest {

    private fun tree(c: AccessibleContext?): List<AccessibleContext> =
        if (c == null) emptyList() else listOf(c) + (0..<c.accessibleChildrenCount).flatMap { tree(c.getAccessibleChild(it)?.accessibleContext) }

    /** The first node of the shown windows whose name ends with [name] (menu items lead with a check mark). */
    private fun node(name: String): AccessibleContext? {
        var found: AccessibleContext? = null
        SwingUtilities.invokeAndWait {
            found = Window.getWindows().filter { it.isShowing }.flatMap { tree(it.accessibleContext) }
                .firstOrNull { it.accessibleName?.endsWith(name) == true }
        }
        return found
    }

    private fun await(name: String): AccessibleContext {
        waitUntil(20_000, name) { node(name) != null }
        return node(name)!!
    }

    private fun click(name: String) = await(name).let { n -> SwingUtilities.invokeAndWait { n.accessibleAction.doAccessibleAction(0) } }

    @Test
    fun `App opens the main window, which shows the main screen, the Watch dialog and a language change`() {
        newHome()
        MainViewModel(extensionPort = 0).apply { setLanguage(Language.ENGLISH); setWatchDefaultKeep(4); dispose() }
        val app = thread { runBlocking { awaitApplication { App() } } }
        val en = StringResources.get(Language.ENGLISH)
        listOf("SVD - Streaming Video Downloader", en.appName, en.urlPlaceholder, en.download, en.noDownloads).forEach { await(it) }

        // The saved "Apply cleanup to new watches" (keep 4) fills in the Watch dialog.
        click(en.watchButton)
        val keep = await(en.watchTrimKeepLabel).accessibleEditableText
        assertEquals("4", keep.getTextRange(0, keep.charCount))
        click(en.cancel)

        click(en.settingsLabel)
        click("日本語")
        val ja = StringResources.get(Language.JAPANESE)
        await(ja.noDownloads)
        await(ja.urlPlaceholder)

        val window = Window.getWindows().filterIsInstance<ComposeWindow>().single { it.isShowing }
        SwingUtilities.invokeAndWait { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
        app.join(20_000)
        assertFalse(app.isAlive, "closing the window ends the program")
        assertEquals(Language.JAPANESE, MainViewModel(extensionPort = 0).apply { dispose() }.language.value)
    }
}
