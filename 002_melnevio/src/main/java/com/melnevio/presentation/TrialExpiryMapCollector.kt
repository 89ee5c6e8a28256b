/*
 * Maps each license state to true only for an active trial with exactly one day left, and every
 * other state emits false.
 */
package com.melnevio.presentation

import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TrialExpiryMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<LicenseState> {
    override suspend fun emit(value: LicenseState) {
        val eval = value.status == LicenseStatus.TRIAL_ACTIVE && value.trialDaysRemaining == 1
        downstream.emit(eval)
        }
    }
