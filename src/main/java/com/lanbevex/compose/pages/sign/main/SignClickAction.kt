/*
 * A click callback that signs with a fixed list entry, but only inside the sign area.
 */
package com.lanbevex.compose.pages.sign.main

import androidx.compose.runtime.snapshots.SnapshotStateList
import toast.ToastUtils

class SignClickAction(
    private val activity: SignMainActivity,
    private val signInfoList: SnapshotStateList<SignInfo>
    ) : () -> Unit {

    override fun invoke() {
        // Outside the area nothing is signed; a toast reports the missing WiFi or location
        // instead.
        if (activity.isInSignArea()) {
            // Index 3 must hold an entry, or this throws.
            activity.triggerSign(signInfoList[3])
        } else {
            ToastUtils.show("未连接指定WiFi或不在考勤地点附近！")
        }
    }
}
