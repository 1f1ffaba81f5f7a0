/*
 * Handles the location-service switch state. It logs the new value, then either starts location
 * monitoring or applies a false location range and stops the shared LocationHelper.
 */
package com.lanbevex.compose.pages.sign.free

import android.util.Log

import com.lanbevex.compose.utils.LocationHelper

internal class SignFreeActivityStartAndLocLoop111 (
    private val activity: SignFreeActivity
): (Boolean) -> Unit {
    override fun invoke(status: Boolean) {
        Log.w(activity.TAG, "定位服务开关：${status}")
        if (status){
            activity.startLocationMonitoring()
        }else{
            activity.applyLocationRange(false)
            LocationHelper.instance.stopLocation()
        }
    }
}
