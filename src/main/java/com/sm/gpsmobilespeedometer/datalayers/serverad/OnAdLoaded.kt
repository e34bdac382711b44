/*
 * Callback interface through which ad loading reports its outcome as one boolean state.
 */
package com.sm.gpsmobilespeedometer.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(state: Boolean)
}
