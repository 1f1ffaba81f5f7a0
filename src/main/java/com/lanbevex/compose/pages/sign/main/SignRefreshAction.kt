/*
 * Runs a pull-to-refresh: it stops the timer, rescans WiFi, restarts location, reloads the view
 * model and then marks the refresh done.
 */
package com.lanbevex.compose.pages.sign.main

import com.lanbevex.compose.utils.LocationHelper
import com.calritix.component.view.composesmartrefresh.SmartSwipeRefreshState
import com.calritix.component.view.composesmartrefresh.SmartSwipeStateFlag
import kotlinx.coroutines.delay

internal suspend fun SignMainActivity.refreshSignData(refreshState: SmartSwipeRefreshState) {
    // The timer is cancelled before the location loop starts again.
    timer.cancel()
    refreshWifi()
    LocationHelper.reset()
    startAndLocLoop1()
    mViewModel.refresh(true)
    // After 500 ms the indicator is set to SUCCESS.
    delay(500)
    refreshState.refreshFlag = SmartSwipeStateFlag.SUCCESS
}
