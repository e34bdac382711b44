/*
 * Holds the live trip figures and a single listener. The GPS side writes speed and distance, then
 * calls update() to notify whichever listener was set last, if there is one.
 */
package com.sm.gpsmobilespeedometer.datalayers.model

/**
 * The running trip, shared between the meter screen and GpsServices. Speeds are in km/h and the
 * distance in metres.
 */
class Data() {
    fun interface OnGpsServiceUpdate {
        fun update()
    }

    private var onGpsServiceUpdate: OnGpsServiceUpdate? = null

    var isRunning = false

    /** Set when a trip starts, so its first fix only marks the starting point. */
    var firstTime = false

    var curSpeed = 0.0
        set(value) {
            field = value
            // The maximum only rises here, so a curSpeed of 40 after one of 55 leaves maxSpeed at
            // 55.
            if (value > maxSpeed) maxSpeed = value
        }

    var maxSpeed = 0.0
        private set

    var distance = 0.0

    constructor(onGpsServiceUpdate: OnGpsServiceUpdate) : this() {
        this.onGpsServiceUpdate = onGpsServiceUpdate
    }

    fun setOnGpsServiceUpdate(onGpsServiceUpdate: OnGpsServiceUpdate) {
        this.onGpsServiceUpdate = onGpsServiceUpdate
    }

    fun update() {
        onGpsServiceUpdate?.update()
    }

    /**
     * isRunning and firstTime are left untouched.
     */
    fun clearData() {
        curSpeed = 0.0
        maxSpeed = 0.0
        distance = 0.0
    }
}
