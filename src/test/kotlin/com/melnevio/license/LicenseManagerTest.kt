/*
 * The trial as LicenseManager rules it (7 days, one download at a time, then one free download a
 * day), kept across restarts, and an activation that reaches no licence server.
 */
package com.melnevio.license

import com.melnevio.newHome
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class LicenseManagerTest {
    private val day = 24L * 60 * 60 * 1000
    private val start = LocalDate.of(2026, 3, 10).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private var now = start

    private fun LicenseManager.state(active: Int = 0): Pair<LicenseState, DownloadBlock?> {
        val block = checkDownloadAllowed(active)
        return licenseState.value to block
    }

    @Test
    fun `trial days, one at a time, then a daily free download`() {
        newHome()
        val manager = LicenseManager { now }
        assertEquals(LicenseState(LicenseStatus.TRIAL_ACTIVE, 7, 0, 0) to null, manager.state())
        assertEquals(DownloadBlock.CONCURRENT_LIMIT, manager.checkDownloadAllowed(1))
        repeat(3) { manager.recordDownload() } // the trial counts nothing
        now = start + 6 * day + 23 * 60 * 60 * 1000L
        assertEquals(LicenseState(LicenseStatus.TRIAL_ACTIVE, 1, 0, 0) to null, manager.state())

        now = start + 7 * day
        val restarted = LicenseManager { now } // the trial start is kept in the data folder
        assertEquals(LicenseState(LicenseStatus.TRIAL_EXPIRED, 0, 1, 1) to null, restarted.state())
        assertEquals(DownloadBlock.CONCURRENT_LIMIT, restarted.checkDownloadAllowed(1))
        restarted.recordDownload()
        assertEquals(LicenseState(LicenseStatus.TRIAL_EXPIRED, 0, 0, 1) to DownloadBlock.DAILY_LIMIT, restarted.state())

        now = start + 8 * day
        assertEquals(LicenseState(LicenseStatus.TRIAL_EXPIRED, 0, 1, 1) to null, restarted.state())
    }

    @Test
    fun `activation that cannot reach the licence server is a NETWORK_ERROR and keeps the trial`() {
        newHome()
        val manager = LicenseManager { now }
        assertEquals(ActivationResult.NETWORK_ERROR, runBlocking { manager.activate("SVD-1234-5678") })
        assertEquals(LicenseStatus.TRIAL_ACTIVE, manager.licenseState.value.status)
    }
}
