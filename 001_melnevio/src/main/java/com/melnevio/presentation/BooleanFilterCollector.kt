package com.melnevio.presentation

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only `true` values downstream; `false` is dropped.
 */
public class BooleanFilterCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Downstream only ever receives true, so it never sees a reset.
        if (value) downstream.emit(value)
    }
}
