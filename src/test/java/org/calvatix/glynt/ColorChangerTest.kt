/*
 * Drives ColorChanger with frames held and records every colour its update listener receives. The
 * tests check that a looping preset walks its points in order and wraps, and that a stretched
 * preset is scaled to a given total. They also check that a null preset becomes a single black
 * point, and that stop silences updates while a later start begins from the first point.
 */
package org.calvatix.glynt

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import org.calvatix.glynt.ColorChanger.ColorPoint
import org.calvatix.glynt.ColorChanger.Companion.presets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ColorChangerTest {
    private val seen = mutableListOf<Int>()
    private val updater = ValueAnimator.AnimatorUpdateListener { seen.add(it.animatedValue as Int) }

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @Test
    fun loopPresetRunsItsPointsInTurnAndRepeats() {
        ColorChanger().setup(presets["basic"], updater).start()
        repeat(7) {
            advance(100)
            advance(ColorChanger.BASIC_PRESET_COLOR_DURATION)
        }
        assertEquals(listOf(Color.RED, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.GREEN, Color.CYAN, Color.RED, Color.YELLOW),
            seen.filterIndexed { i, color -> i == 0 || color != seen[i - 1] })
    }

    @Test
    fun stretchPresetIsScaledToTheTotalAndNullFallsBackToOff() {
        assertEquals(listOf(ColorPoint(Color.RED, 4000), ColorPoint(Color.BLACK, 0)),
            ColorChanger().setup(presets["fading red"], updater, 4000).colorPoints)
        assertEquals(listOf(ColorPoint(Color.BLACK, 3000)), ColorChanger().setup(null, updater, 3000).colorPoints)
    }

    @Test
    fun stopHaltsAndStartRunsFromTheFirstPointAgain() {
        val changer = ColorChanger().setup(presets["basic"], updater)
        changer.start()
        advance(100)
        advance(7500)
        changer.stop()
        assertFalse(changer.isRunning)
        seen.clear()
        advance(100)
        advance(5000)
        assertEquals(emptyList<Int>(), seen)
        changer.start()
        assertTrue(changer.isRunning)
        advance(100)
        advance(2500)
        // 2600 ms after the restart only red and the halfway blend of red and yellow appear, so
        // the run began again at the first point rather than where stop left it.
        assertEquals(listOf(Color.RED, ArgbEvaluator().evaluate(0.5f, Color.RED, Color.YELLOW)), seen.distinct())
    }
}
