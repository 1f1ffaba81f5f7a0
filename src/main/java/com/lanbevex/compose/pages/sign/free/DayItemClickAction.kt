/*
 * Click handler for a day cell: it marks the tapped day active and allows clocking only when that
 * day equals dayOfMonth.
 */
package com.lanbevex.compose.pages.sign.free

import androidx.compose.runtime.MutableState
import com.lanbevex.compose.pages.sign.main.DayItemBean

class DayItemClickAction(
    private val dayItemBean: DayItemBean,
    private val activeDay: MutableState<Int>,
    private val activity: SignFreeActivity,
    private val dayOfMonth: Int
): () -> Unit {

    override fun invoke() {
        // Skips the filter call when the already active day is tapped again, so setDateFilter is
        // not repeated for the same date.
        if(dayItemBean.day != activeDay.value) {
            val viewModel: SignMainViewModel = activity.mViewModel
            viewModel.setDateFilter(dayItemBean.dateStr)
        }
        activeDay.value = dayItemBean.day
        activity.applyClockingAvailable(
            activeDay.value == dayOfMonth
        )
    }
}
