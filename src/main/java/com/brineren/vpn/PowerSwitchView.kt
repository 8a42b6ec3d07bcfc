/*
 * The power switch: a rounded track carrying the label and a round thumb that the user swipes
 * across. Releasing the thumb past the middle flips the switch and reports the new state through
 * onToggle; releasing it earlier slides it back. setChecked moves the thumb without reporting,
 * and a disabled switch ignores touches.
 */
package com.brineren.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Geometry expects the view to be at least as wide as it is tall: the thumb is a circle the height
 * of the track, and its centre moves width minus height pixels.
 */
class PowerSwitchView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Called only when a drag released with ACTION_UP lands on the other side of the middle.
     * setChecked never calls it.
     */
    var onToggle: ((Boolean) -> Unit)? = null

    /**
     * The logical state. position can differ from it during a drag or a slide, and onDraw colours
     * the thumb by this value, not by position.
     */
    private var checked = false
    var label = ""
        private set

    /** Thumb position: 0 at the left (off), 1 at the right (on). */
    private var position = 0f
    private var dragging = false
    /**
     * downX and downPosition record where the drag began, so each MOVE computes position from the
     * total offset rather than adding up deltas.
     */
    private var downX = 0f
    private var downPosition = 0f
    private var animator: ValueAnimator? = null

    private val density = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.brut_card) }
    private val thumb = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.brut_text)
        textAlign = Paint.Align.CENTER
        textSize = 16 * density
    }
    private val rect = RectF()

    fun setChecked(checked: Boolean) = setChecked(checked, true)

    fun setChecked(checked: Boolean, animate: Boolean) {
        this.checked = checked
        slideTo(if (checked) 1f else 0f, animate)
    }

    fun setLabel(text: String) {
        label = text
        invalidate()
    }

    /**
     * Any running slide is cancelled first, so two animators never write position at once. A slide
     * starts from the current position, so a thumb at 0.3 returning to 0 covers only that distance
     * in 200 ms.
     */
    private fun slideTo(target: Float, animate: Boolean) {
        animator?.cancel()
        if (!animate) {
            position = target
            invalidate()
            return
        }
        animator = ValueAnimator.ofFloat(position, target).apply {
            duration = 200
            addUpdateListener { position = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    /**
     * For a 300×60 view this is 240, so the thumb's centre runs from x=30 to x=270. The floor of 1
     * keeps the MOVE division from dividing by zero when the view is square or taller.
     */
    private fun travel() = (width - height).coerceAtLeast(1).toFloat()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                dragging = true
                downX = event.x
                downPosition = position
                // Stops the parent, such as a scrolling container, from taking the gesture once a
                // drag has started.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // Example: with downPosition 0 and travel 240, a 120 px drag gives 0.5. The result
                // is clamped to 0..1.
                position = (downPosition + (event.x - downX) / travel()).coerceIn(0f, 1f)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // Exactly 0.5 counts as off. CANCEL never toggles. A cancel, or a release on the
                // side already checked, slides the thumb back to the checked end.
                val wanted = position > 0.5f
                if (event.actionMasked == MotionEvent.ACTION_UP && wanted != checked) {
                    // The state is set and the slide started before the callback runs, so a
                    // listener that calls setChecked again wins.
                    setChecked(wanted)
                    onToggle?.invoke(wanted)
                } else {
                    slideTo(if (checked) 1f else 0f, true)
                }
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val radius = h / 2
        rect.set(0f, 0f, width.toFloat(), h)
        canvas.drawRoundRect(rect, radius, radius, track)
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs are centred on h/2.
        canvas.drawText(label, width / 2f, h / 2 - (text.ascent() + text.descent()) / 2, text)
        // checked is tested before isEnabled, so a checked, disabled switch still shows the
        // checked colour.
        thumb.color = if (checked) context.getColor(R.color.brut_cyan)
            else if (!isEnabled) Color.rgb(0x8A, 0x96, 0xA3) else Color.WHITE
        // The circle is inset 4 dp from the track edge. Its centre goes from h/2 at position 0 to
        // width minus h/2 at position 1.
        canvas.drawCircle(radius + position * travel(), radius, radius - 4 * density, thumb)
    }
}
