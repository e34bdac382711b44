/*
 * Draws a grey full dial, a blue arc filled in proportion to currentNumber and a red needle from
 * the centre, all sized from the smaller side of the view. Setting currentNumber or the maximum
 * clamps the value and redraws.
 */
package com.sm.gpsmobilespeedometer.speedometer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A plain gauge: a 270-degree dial from 0 to the max number, with a needle at [currentNumber].
 */
class GpsSpeedometerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var maxNumber = 100f
    private val dialPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.DKGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0, 200, 255)
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 80, 60)
        strokeCap = Paint.Cap.ROUND
    }
    private val arc = RectF()

    var currentNumber = 0f
        set(value) {
            // The value is kept between 0 and maxNumber, so 130 on a dial of 100 draws as 100.
            field = value.coerceIn(0f, maxNumber)
            invalidate()
        }

    fun setMaxNumber(maxNumber: Float) {
        this.maxNumber = maxNumber
        // The self-assignment runs the setter again: 80 under a new maximum of 60 becomes 60 and
        // triggers a redraw.
        currentNumber = currentNumber
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width, height).toFloat()
        if (size <= 0f) return
        val stroke = size / 12f
        dialPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        needlePaint.strokeWidth = stroke / 2f
        val cx = width / 2f
        val cy = height / 2f
        // The radius is inset by a full stroke, so a 240 px view with 20 px strokes gets radius
        // 100 and the stroke's outer edge stays inside the view.
        val radius = size / 2f - stroke
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius)
        // 50 of 100 gives a 135-degree sweep. The dial starts at 135 degrees, lower left, because
        // Android angles run clockwise from three o'clock.
        val sweep = 270f * currentNumber / maxNumber
        canvas.drawArc(arc, 135f, 270f, false, dialPaint)
        canvas.drawArc(arc, 135f, sweep, false, progressPaint)
        // At 50 of 100 the needle points to 270 degrees, straight up.
        val angle = Math.toRadians((135f + sweep).toDouble())
        val needle = radius * 0.8f
        canvas.drawLine(cx, cy, cx + needle * cos(angle).toFloat(), cy + needle * sin(angle).toFloat(), needlePaint)
    }
}
