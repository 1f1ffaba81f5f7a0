/*
 * Holds a Compose-observable list of points of interest and fills it once, when the view model is
 * created, from one fixed query. Each response replaces the whole list. A null result, or a null
 * pois list, leaves it empty.
 */
package com.lanbevex.module_sign.activity.sign.out.tuningLoc

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.lanbevex.compose.ComposeActivity
import com.lanbevex.compose.network.ResultCallback
import api.TdtApi

class TuningLocViewModel(composeActivity: ComposeActivity) : ViewModel() {
    val items = mutableStateListOf<TdtPoi>()

    init {
        searchPois()
    }

    private fun searchPois() {
        // The keyword, centre point and count of 20 are fixed and sent as strings.
        val params = mapOf(
            "keyWord" to "公司",
            "pointLonlat" to "117.337245,31.77719",
            "count" to "20"
        )
        TdtApi.searchPoi(params, object : ResultCallback<TdtApiResult>() {
            override fun onResponse(result: TdtApiResult?, code: Int?, message: String?) {
                // Clearing first means a repeated response replaces the entries instead of
                // appending to them.
                items.clear()
                result?.pois?.let {
                    items.addAll(it)
                }
            }
        })
    }
}
