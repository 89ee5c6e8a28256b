/*
 * The usage lines as the program writes them: once started, the view model writes a usage line to
 * the debug log with its own counts, and turns the GC log on in the logs folder.
 */
package com.melnevio.presentation

import com.melnevio.data.DebugLog
import com.melnevio.diagnostics.HeapDiagnostics
import java.io.File
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertTrue

class UsageReporterTest {
    @TempDir lateinit var home: File

    @Test
    fun `start writes a usage line to the debug log`() {
        System.setProperty("user.home", home.path)
        val vm = MainViewModel(extensionPort = 0)
        try {
            vm.start()
            val deadline = System.currentTimeMillis() + 20_000
            var line: String? = null
            while (line == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(200)
                line = DebugLog.path.takeIf { it.isFile }?.readLines()?.firstOrNull { "[usage] usage uptime=" in it }
            }
            assertTrue(line != null && " app_cpu=n/a " in line && " downloads=0 active=0 watches=0 " in line, "$line")
            assertTrue(File(DebugLog.dir, HeapDiagnostics.GC_LOG_NAME).isFile)
        } finally {
            vm.dispose()
            HeapDiagnostics.disableGcLogForTest(DebugLog.dir)
        }
    }
}
