/*
 * Pull-to-refresh handler: it stops the clock timer, refreshes wifi and location state, restarts
 * location monitoring and reloads the view model, then marks the refresh done.
 */
package com.lanbevex.compose.pages.sign.free

import com.lanbevex.compose.utils.LocationHelper
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState
import com.calritix.component.view.composesmartrefresh.SmartSwipeStateFlag
import kotlinx.coroutines.delay

class PageContentRefreshAction(
    private val activity: SignFreeActivity,
    private val refreshState: SmartSwipeRefreshState
) {

    suspend operator fun invoke() {
        activity.clockTimer.cancel()
        activity.refreshWifiState()
        LocationHelper.refreshLocation()
        activity.startLocationMonitoring()
        activity.mViewModel.reload(true)
        // No result of reload is checked, so the flag becomes SUCCESS after 500 ms in every case.
        delay(500)
        refreshState.refreshFlag = SmartSwipeStateFlag.SUCCESS
    }
}
