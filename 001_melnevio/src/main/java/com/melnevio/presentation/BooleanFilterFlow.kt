/*
 * Wraps a Boolean flow so collectors receive only its true values; each collect starts a new
 * upstream collection.
 */
package com.melnevio.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BooleanFilterFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BooleanFilterCollector(collector))
    }
}
