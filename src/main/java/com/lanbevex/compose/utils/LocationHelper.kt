/*
 * Keeps one shared LocationManager session for the app. requestUpdates registers a single internal
 * listener with the GPS and network providers. Each fix is stored, passed to the current listener
 * and then to the callback. The listener, callback, once and started fields are shared by every
 * caller, so a new start replaces what an earlier caller set. stopLocation ends updates but keeps
 * listener and callback, while release drops them too.
 */
package com.lanbevex.compose.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import app.image.CoordinateConverter
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.Utils

/**
 * 系统定位（LocationManager，GPS 与网络定位）：位置更新交给设置的监听器，
 * [startLocation] 的回调收到 {"longitude","latitude"}。
 */
object LocationHelper {

    /**
     * Lets Java code reach the object as LocationHelper.instance.
     */
    @JvmField
    val instance: LocationHelper = this

    /** 带“上次已知位置”回调的监听器 */
    interface LocationListener : android.location.LocationListener {
        fun onLastKnownLocation(location: Location)
        /**
         * Given a default body so implementers do not need to write it.
         */
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    /** 定位结果回调：经纬度 */
    fun interface LocationCallback {
        fun onLocation(locationMap: Map<String, Double>)
    }

    /**
     * Shared by all callers; the last writer wins.
     */
    private var listener: android.location.LocationListener? = null
    private var callback: LocationCallback? = null
    /**
     * When true, the callback is cleared after its first fix.
     */
    private var once = false
    /**
     * True once at least one provider is registered; it blocks duplicate registration until a
     * stop.
     */
    private var started = false
    private var lastLocation: Location? = null

    private val updates = object : android.location.LocationListener {
        override fun onLocationChanged(location: Location) {
            lastLocation = location
            listener?.onLocationChanged(location)
            callback?.let {
                // The callback is cleared before it runs, so a new callback set from inside it
                // through startLocation is kept.
                if (once) callback = null
                it.onLocation(mapOf("longitude" to location.longitude, "latitude" to location.latitude))
            }
            // 单次定位且没有持续监听者时，拿到位置即停止
            if (once && callback == null && listener == null) stopLocation()
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Defaults to the app from Utils; the application context is used either way.
     */
    private fun manager(context: Context = Utils.getApp()): LocationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** 定位服务是否开启 */
    @JvmStatic
    fun isEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(manager())

    /**
     * 开始定位
     *
     * @param once 为true时回调只收到一次位置
     * @param listener 持续接收位置的监听器（为null时保留已设置的）
     * @param callback 位置回调
     */
    @JvmStatic
    @JvmOverloads
    fun startLocation(
        context: Context,
        once: Boolean = false,
        listener: android.location.LocationListener? = null,
        callback: LocationCallback? = null
    ) {
        // A null listener keeps the one set before, but callback is always replaced, so passing
        // null clears it. If updates are already running, only these fields change.
        if (listener != null) this.listener = listener
        this.once = once
        this.callback = callback
        requestUpdates(context)
    }

    /** 设置持续接收位置的监听器 */
    @JvmStatic
    fun setLocationListener(listener: android.location.LocationListener?) {
        this.listener = listener
    }

    /** 以[listener]开始定位，先回调上次已知位置 */
    @JvmStatic
    fun start(listener: LocationListener) {
        // Replaces any previous listener. If no provider has a last location, onLastKnownLocation
        // is not called.
        this.listener = listener
        requestUpdates(Utils.getApp())
        lastKnown(Utils.getApp())?.let { listener.onLastKnownLocation(it) }
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates(context: Context) {
        if (started) return
        val manager = manager(context)
        try {
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (manager.isProviderEnabled(provider)) {
                    // Requests updates every 2000 ms with no minimum distance, delivered on the
                    // main thread.
                    manager.requestLocationUpdates(provider, 2000L, 0f, updates, Looper.getMainLooper())
                    // Set per provider. If neither provider is on, started stays false so a later
                    // call can try again.
                    started = true
                }
            }
        } catch (e: SecurityException) {
            // 未获得定位权限
        }
    }

    @SuppressLint("MissingPermission")
    private fun lastKnown(context: Context): Location? = try {
        val manager = manager(context)
        // Picks the newest fix by time among the enabled providers, or null when none has one.
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: SecurityException) {
        // Without location permission there is no last location.
        null
    }

    /** 停止定位 */
    @JvmStatic
    fun stopLocation() {
        // listener and callback stay set, so a later requestUpdates delivers to them again.
        manager().removeUpdates(updates)
        started = false
    }

    @JvmStatic
    fun stop() = stopLocation()

    /** 停止定位并放开监听器 */
    @JvmStatic
    fun release(context: Context) {
        // Unlike stopLocation, this also forgets listener and callback, so the singleton no longer
        // holds them.
        manager(context).removeUpdates(updates)
        started = false
        listener = null
        callback = null
    }

    /** 丢弃上次的位置，之后的位置重新计 */
    @JvmStatic
    fun reset() {
        // Registration is left as it is; only the stored fix is dropped.
        lastLocation = null
    }

    /** 重新开始定位 */
    @JvmStatic
    fun refreshLocation() {
        // Stopping first clears started, so requestUpdates registers again.
        stopLocation()
        lastLocation = null
        requestUpdates(Utils.getApp())
    }

    /** 最近一次定位到的位置（WGS84），还没有时为null */
    fun getLastLocation(): Location? = lastLocation

    /** WGS84 经纬度转为高德地图的坐标（GCJ-02） */
    fun toLatLng(longitude: Double, latitude: Double): LatLng {
        // The converter takes latitude first. Index 0 of its result is read as latitude and index
        // 1 as longitude.
        val gcj = CoordinateConverter.wgsToGcj(latitude, longitude)
        return LatLng(gcj[0], gcj[1])
    }
}
