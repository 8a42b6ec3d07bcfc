/*
 * Draws three concentric stroked rings centred in the view, sized only from the shorter side. Only
 * paints and constants are stored, so each redraw gives the same picture for a given size.
 */
package com.brineren.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Static decorative concentric rings. Pure presentation: no state, the
 * rings are drawn from the view size alone.
 */
class RingsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
    }

    /**
     * Each radius has the alpha at the same index, so the outermost ring is the most opaque.
     */
    private val radii = floatArrayOf(0.98f, 0.78f, 0.58f)
    private val alphas = intArrayOf(48, 30, 18)

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val max = min(width, height) / 2f
        for (i in radii.indices) {
            paint.color = Color.argb(alphas[i], 0, 229, 255)
            // The radius is a fraction of half the shorter side, minus the stroke width; e.g. a
            // 200×100 px view at density 2 gives 50*0.98-2 = 47 px for the outer ring.
            canvas.drawCircle(cx, cy, max * radii[i] - paint.strokeWidth, paint)
        }
    }
}
