/*
 * Keeps a rolling window of up to 30 floats and draws them as a smoothed white line over a fading
 * white fill, with a ringed dot on the newest value. push appends and clear empties the window;
 * both request a redraw. onSizeChanged rebuilds the fill gradient for the new height, and onDraw
 * rescales every point on each frame.
 */
package com.brineren.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * Sparkliň z posledných maxPoints hodnôt: hladká bezierova krivka, biela
 * čiara, jemný vertikálny gradient pod ňou, posledná hodnota ako bodka.
 * push() pridá najnovšiu hodnotu.
 */
class SparklineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val maxPoints = 30
    private val values = ArrayList<Float>()

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = dp(2f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val area = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.WHITE
    }
    private val dotRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.rgb(0x00, 0x96, 0xDC)
        strokeWidth = dp(2f)
    }

    private val path = Path()
    private val fillPath = Path()

    /**
     * Drops the oldest values until at most maxPoints remain, so the newest value always lands on
     * the right edge.
     */
    fun push(value: Float) {
        values.add(value)
        while (values.size > maxPoints) values.removeAt(0)
        invalidate()
    }

    fun clear() {
        values.clear()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient spans the full view height, so it is rebuilt on each resize; it fades from
        // alpha 90 at the top to 0 at the bottom.
        area.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            Color.argb(90, 255, 255, 255), Color.argb(0, 255, 255, 255),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val n = values.size
        // A curve needs at least two points; with fewer, nothing is drawn.
        if (n < 2) return
        val pad = dp(4f)
        val w = width - 2 * pad
        val h = height - 2 * pad
        // The 0.5 floor avoids dividing by zero and keeps small series from filling the height;
        // e.g. if every value is 0.1, the line rises only a fifth of h.
        val max = (values.maxOrNull() ?: 0.5f).coerceAtLeast(0.5f)
        // Points are right-aligned in fixed slots: with n=2, x(0) is slot 28 of 29 and x(1) is
        // slot 29, the right edge.
        fun x(i: Int) = pad + w * (maxPoints - n + i) / (maxPoints - 1)
        fun y(i: Int) = pad + h * (1f - values[i] / max)

        path.reset()
        path.moveTo(x(0), y(0))
        for (i in 1 until n) {
            // Both control points share the midpoint x, giving a flat tangent at every sample.
            val mx = (x(i - 1) + x(i)) / 2f
            path.cubicTo(mx, y(i - 1), mx, y(i), x(i), y(i))
        }
        fillPath.set(path)
        // The fill is closed down to the full view height, below the bottom padding.
        fillPath.lineTo(x(n - 1), height.toFloat())
        fillPath.lineTo(x(0), height.toFloat())
        fillPath.close()
        canvas.drawPath(fillPath, area)
        canvas.drawPath(path, line)
        canvas.drawCircle(x(n - 1), y(n - 1), dp(4f), dotFill)
        canvas.drawCircle(x(n - 1), y(n - 1), dp(4f), dotRing)
    }
}
