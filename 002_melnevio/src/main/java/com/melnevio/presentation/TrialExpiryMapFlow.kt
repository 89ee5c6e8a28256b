/*
 * Turns an upstream LicenseState flow into Booleans, with each collection wrapping the given
 * collector in a new TrialExpiryMapCollector.
 */
package com.melnevio.presentation

import com.melnevio.license.LicenseState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrialExpiryMapFlow(private val upstream: Flow<LicenseState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(TrialExpiryMapCollector(collector)) }
}
