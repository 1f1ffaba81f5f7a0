/*
 * Reacts to the location-service switch. It logs the value, then on true starts the activity's
 * location loop, and on false marks the user out of range and stops location updates.
 */
package com.lanbevex.compose.pages.sign.main

import android.util.Log
import com.lanbevex.compose.utils.LocationHelper

internal class StartAndLocLoop1Callback(
    private val activity: SignMainActivity
) : (Boolean) -> Unit {
    override fun invoke(isOpen: Boolean) {
        Log.w(activity.tag, "定位服务开关：${isOpen}")
        if (isOpen){
            activity.startAndLocLoop1()
        }else{
            activity.setInLocationRange(false)
            LocationHelper.stopLocation()
        }
    }
}
