/*
 * Turns a license-state flow into a Boolean flow that is true only while the trial has exactly one
 * day left.
 */
package com.melnevio.presentation

import com.melnevio.license.LicenseState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class TrialActiveFlow(
    private val upstream: Flow<LicenseState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TrialActiveCollector(collector))
    }
}
