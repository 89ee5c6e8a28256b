/*
 * Forwards only true values to the downstream collector, and false values are dropped silently.
 */
package com.melnevio.presentation

import kotlinx.coroutines.flow.FlowCollector

private class BooleanFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            downstream.emit(value)
        }
    }
}
