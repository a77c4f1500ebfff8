/*
 * Plays a color sequence as a chain of ARGB value animations, one per step between consecutive
 * color points. setup picks a preset, falling back to "off" when null, rescales its durations for
 * STRETCH and prepares the first animator, so it must run before start. Each animation's end
 * callback builds the next step and starts it while running, wrapping from the last point back to
 * the first. Callers see the colors only through the update listener handed to setup.
 */
package org.calvatix.glynt

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.LinearInterpolator

class ColorChanger : Animator.AnimatorListener {
    /**
     * LOOP keeps each point's own duration; STRETCH rescales them proportionally so the whole
     * sequence lasts setup's totalDuration.
     */
    enum class REPEAT_MODE {
        LOOP, STRETCH
    }

    // `ColorPoint` is self-explanatory: it represents a specific ARGB-value and the duration that should be spent
    // animating from this color to the next one
    data class ColorPoint(val color: Int, val duration: Long)

    data class ColorPreset(val colorPoints: List<ColorPoint>, val repeatMode: REPEAT_MODE)

    companion object {
        // each color of the basic preset takes 5s
        const val BASIC_PRESET_COLOR_DURATION = 5000L

        // this map has ColorPresets, specific "sequences" of colors that should be used for changing the color
        // during color animation
        val presets = mapOf<String, ColorPreset>(
                "off" to
                        ColorPreset(listOf(ColorPoint(Color.BLACK, 10000L)),
                                REPEAT_MODE.STRETCH),

                "basic" to
                        ColorPreset(listOf(ColorPoint(Color.RED, BASIC_PRESET_COLOR_DURATION),
                                ColorPoint(Color.YELLOW, BASIC_PRESET_COLOR_DURATION),
                                ColorPoint(Color.BLUE, BASIC_PRESET_COLOR_DURATION),
                                ColorPoint(Color.MAGENTA, BASIC_PRESET_COLOR_DURATION),
                                ColorPoint(Color.GREEN, BASIC_PRESET_COLOR_DURATION),
                                ColorPoint(Color.CYAN, BASIC_PRESET_COLOR_DURATION),),
                                REPEAT_MODE.LOOP),

                "redflash" to
                        ColorPreset(listOf(ColorPoint(Color.RED, 100L), ColorPoint(Color.BLACK, 900L),
                                           ColorPoint(Color.BLACK, 20L)),
                                REPEAT_MODE.LOOP),

                "fading white" to
                    ColorPreset(listOf(ColorPoint(Color.WHITE, 100L), ColorPoint(Color.BLACK, 0L)),
                            repeatMode = REPEAT_MODE.STRETCH),

                "fading yellow" to
                    ColorPreset(listOf(ColorPoint(Color.YELLOW, 100L), ColorPoint(Color.BLACK, 0L)),
                            repeatMode = REPEAT_MODE.STRETCH),

                "fading red" to
                    ColorPreset(listOf(ColorPoint(Color.RED, 100L), ColorPoint(Color.BLACK, 0L)),
                            repeatMode = REPEAT_MODE.STRETCH),

                "fading blue" to
                    ColorPreset(listOf(ColorPoint(Color.BLUE, 100L), ColorPoint(Color.BLACK, 0L)),
                            repeatMode = REPEAT_MODE.STRETCH),

                "glynt" to
                    ColorPreset(listOf(ColorPoint(0xffffff00.toInt(), 5000L),
                            ColorPoint(0xffffff00.toInt(), 3000L), // keep the color for a little
                            ColorPoint(0xff33b5e5.toInt(), 30000L),
                            ColorPoint(0xff191f45.toInt(), 5000L),
                            ColorPoint(0xff191f45.toInt(), 10000L), // keep the color for a little
                    ),
                            repeatMode = REPEAT_MODE.LOOP)

        )
    }

    val isRunning get() = _isRunning

    private lateinit var next: ColorPoint
    private lateinit var current: ColorPoint
    private lateinit var iterator: Iterator<ColorPoint>
    private var _isRunning = false
    private lateinit var animator: ValueAnimator

    lateinit var updater: ValueAnimator.AnimatorUpdateListener
    lateinit var colorPoints: List<ColorPoint>

    private fun addTransition() {
        // The point just reached becomes the start color. When the list runs out, resetSequence
        // reloads the first point, so with "basic" the steps run red→yellow … cyan→red, 5 s each.
        current = next
        if (iterator.hasNext())
            next = iterator.next()
        else
            resetSequence()

        // A fresh animator is made per step and lasts the start point's duration; registering this
        // object as listener is what lets onAnimationEnd chain the next step.
        animator = ValueAnimator.ofObject(ArgbEvaluator(), current.color, next.color).apply {
            duration = current.duration
            interpolator = LinearInterpolator()
            addUpdateListener(updater)
            addListener(this@ColorChanger)
        }

        if (_isRunning)
            animator.start()
    }

    /**
     * Restarts iteration and preloads the first point into next; iterator.next() runs unchecked,
     * so colorPoints must be non-empty.
     */
    private fun resetSequence() {
        iterator = colorPoints.iterator()
        next = iterator.next()
    }

    fun setup(colorPreset: ColorPreset?, updater: ValueAnimator.AnimatorUpdateListener, totalDuration: Long = 0): ColorChanger {
        val p = colorPreset ?: presets.get("off")!!

        when (p.repeatMode) {
            REPEAT_MODE.LOOP -> colorPoints = p.colorPoints

            REPEAT_MODE.STRETCH -> {
                // sum of the durations of all color points of the preset
                val baseDuration: Int = p.colorPoints.map { it.duration }.sumBy { it.toInt() }
                // now we can iterate again on it , calculating new duration for each color point
                colorPoints = p.colorPoints.map { cp ->
                    val newDuration: Long = (cp.duration * totalDuration) / baseDuration
                    ColorPoint(cp.color, newDuration)
                }
            }
        }

        this.updater = updater

        // addTransition uses `iterator` and `next`, so the sequence has to be reset before launching the first animation
        resetSequence()

        // Makes the first step, first point to second; it is not started because _isRunning is
        // still false.
        addTransition()

        return this
    }

    /**
     * Starts the animator prepared by setup or by the last stop; animator is lateinit, so calling
     * this before setup throws.
     */
    fun start() {
        animator.start()
        _isRunning = true
    }

    fun stop() {
        // The flag is cleared before cancel because ValueAnimator.cancel() also reports
        // onAnimationEnd, whose addTransition then builds a step without starting it. The earlier
        // reset makes a later start() run from the first point.
        _isRunning = false

        resetSequence()

        animator.cancel()
    }

    /**
     * Each finished or cancelled step triggers the next one.
     */
    override fun onAnimationEnd(animation: Animator?) {
        addTransition()
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }
}
