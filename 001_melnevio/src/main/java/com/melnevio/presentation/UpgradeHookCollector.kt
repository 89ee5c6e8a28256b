/*
 * Fires the view model's one-day expiry upgrade hook on each emission, whatever Boolean value
 * arrives.
 */
package com.melnevio.presentation

import kotlinx.coroutines.flow.FlowCollector

internal class UpgradeHookCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(enabled: Boolean) {
        viewModel.fireUpgradeHook(MainViewModel.UpgradeHookTrigger.ExpiryD1(1))
    }
}
