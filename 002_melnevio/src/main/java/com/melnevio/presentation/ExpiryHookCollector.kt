/*
 * Fires the one-day expiry upgrade hook on every emitted Boolean, whatever its value.
 */
package com.melnevio.presentation

import kotlinx.coroutines.flow.FlowCollector

private class ExpiryHookCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.fireUpgradeHook(MainViewModel.UpgradeHookTrigger.ExpiryD1(1))
    }
}
