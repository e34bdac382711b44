// Stand-in for the outside module com.common.module (not served by any registry): the screen
// width every dialog sizes itself by.
package com.common.module.utils

import android.content.Context

var SCREEN_WIDTH = 0

fun Context.setBaseWindowDimensions() {
    SCREEN_WIDTH = resources.displayMetrics.widthPixels
}
