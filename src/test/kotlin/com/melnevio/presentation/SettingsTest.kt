/*
 * Every setting the settings menu changes is kept across a restart of the view model.
 */
package com.melnevio.presentation

import com.melnevio.i18n.Language
import com.melnevio.newHome
import kotlin.test.Test
import kotlin.test.assertEquals

class SettingsTest {
    @Test
    fun `each setting changed is read back by a new view model`() {
        val home = newHome()
        // Each setter below is given a value different from what the second check expects to
        // change, so a value that is not kept fails the comparison.
        val before = MainViewModel(extensionPort = 0)
        before.setLanguage(Language.CHINESE_SIMPLIFIED)
        before.setDownloadDir("${home.path}/videos")
        before.setAutoRetryEnabled(false)
        before.setMaxRetries(5)
        before.setClipboardMonitorEnabled(false)
        before.setAutoFillFilenameEnabled(false)
        before.setAutoQueryEnabled(false)
        before.setOrganizeByDomain(true)
        before.setOrganizeByChannel(true)
        before.setPreferredBrowser("firefox")
        before.setWatchDefaultKeep(7)
        // The first view model is disposed before the second is built, so the second can only know
        // these values from what the first left behind.
        before.dispose()

        val after = MainViewModel(extensionPort = 0)
        try {
            // All eleven values are compared as one list, so a failure shows every value read back
            // at once, in the order they were set.
            assertEquals(
                listOf(Language.CHINESE_SIMPLIFIED, "${home.path}/videos", false, 5, false, false, false, true, true, "firefox", 7),
                listOf(
                    after.language.value, after.downloadDir.value, after.autoRetryEnabled.value, after.maxRetries.value,
                    after.clipboardMonitorEnabled.value, after.autoFillFilenameEnabled.value, after.autoQueryEnabled.value,
                    after.organizeByDomain.value, after.organizeByChannel.value, after.preferredBrowser.value,
                    after.watchDefaultKeep.value,
                ),
            )
        } finally {
            // `dispose` sits in `finally`, so the second view model is released even when the
            // comparison fails.
            after.dispose()
        }
    }
}
