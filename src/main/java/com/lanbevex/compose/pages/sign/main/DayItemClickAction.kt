/*
 * Handles a tap on a calendar day: it marks that day active and enables signing only for the
 * current day.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.runtime.MutableState

class DayItemClickAction(
    private val dayItemBean: DayItemBean,
    private val activeDay: MutableState<Int>,
    private val activity: SignMainActivity,
    private val dayOfMonth: Int
    ) : () -> Unit{
    override fun invoke() {
        // Only a change of day pushes a new date string to the view model, so tapping the active
        // day again does not reload it.
        if(dayItemBean.day != activeDay.value){
            activity.mViewModel.setDateStr(dayItemBean.dateStr)
        }
        activeDay.value = dayItemBean.day
        // Signing stays enabled only when the active day equals dayOfMonth.
        activity.setSignEnabledFlag(activeDay.value == dayOfMonth)
    }

}
