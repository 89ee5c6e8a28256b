/*
 * Filters an upstream Boolean flow down to true values by collecting it through
 * BooleanFilterCollector.
 */
package com.melnevio.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BooleanFilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(BooleanFilterCollector(collector)) }
}
