// Stand-in for the DigitSpeedView library (published on JitPack, which no registry here serves):
// shows the speed as digits.
package com.github.capur16.digitspeedviewlib

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class DigitSpeedView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : TextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.rgb(0, 230, 118))
        textSize = 64f
        text = "0"
    }

    fun updateSpeed(speed: Int) {
        text = speed.toString()
    }
}
