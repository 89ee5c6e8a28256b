package com.melnevio.presentation

import com.melnevio.license.LicenseState
import com.melnevio.license.LicenseStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a [LicenseState] to `true` when the trial is active with exactly one day remaining.
 */
public class TrialActiveCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<LicenseState> {
    override suspend fun emit(value: LicenseState) {
        // Emits false otherwise, e.g. for 2 or 0 days left, one value per upstream state.
        downstream.emit(
            value.status == LicenseStatus.TRIAL_ACTIVE &&
                value.trialDaysRemaining == 1
        )
    }
}
