/*
 * Exercises the main screen under Robolectric with frames held, moving the clock by hand through
 * advance. Each test saves settings to the default SharedPreferences and starts FullscreenActivity
 * through the package's launch intent, then taps views. It then reads the timer text, progress
 * bar, background colour, view alphas, visibility and system UI flags at chosen times. Covered are
 * the first-run trip to settings, a full countdown and its end state, a restart by a second tap,
 * the halt on destroy, the toggling of controls and bars, the exit hint and the menu.
 */
package org.calvatix.glynt

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.time.Duration
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * Moves the clock on and draws one frame at the new time. A started animation takes its start
 * time from the first frame at least 16 ms after it, hence the advance(100) after each start.
 */
fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** Saves the given settings, then starts the app as its icon does. */
    private fun launch(vararg settings: Pair<String, Any>): ActivityController<FullscreenActivity> {
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
        // Only String and Boolean values are written; any other type matches no branch of the when
        // and is skipped.
        for ((key, value) in settings) when (value) {
            is String -> edit.putString(key, value)
            is Boolean -> edit.putBoolean(key, value)
        }
        // commit returns once the values are stored, so they are in place before the activity
        // built below reads them.
        edit.commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(FullscreenActivity::class.java.name, intent.component!!.className)
        // setup takes the activity through create, start and resume and makes it visible, so a
        // test can tap its views at once.
        return Robolectric.buildActivity(FullscreenActivity::class.java, intent).setup()
    }

    private fun start(vararg settings: Pair<String, Any>) = launch(*settings).get()

    private fun FullscreenActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun FullscreenActivity.background() = (findViewById<View>(R.id.PageFrameLayout).background as ColorDrawable).color
    private fun FullscreenActivity.timer() = findViewById<TextView>(R.id.timerText).text.toString()

    @Test
    fun firstStartOpensSettings() {
        val first = start()
        assertEquals(SettingsActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        assertNull(shadowOf(start("fadeoutDuration" to "20000")).nextStartedActivity)
    }

    @Test
    fun tapOnTimerRunsTheCountdown() {
        val activity = start("fadeoutDuration" to "20000", "colorPreset" to "basic", "softStart" to true)
        val fade = activity.findViewById<View>(R.id.fadeoutView)
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar)
        val overlay = activity.findViewById<View>(R.id.softstartOverlayView)
        val controls = activity.findViewById<View>(R.id.fullscreen_content_controls)
        activity.tap(R.id.countdownTimerFrameLayout)
        assertEquals("soft start fades the overlay, it does not clear it at once", 1f, overlay.alpha)
        advance(100)
        advance(2500)
        // 2600 ms after the tap the countdown has run 2500 ms, because the 100 ms frame only fixes
        // its start; 17500 ms remain, shown as 0:17 and as the bar's progress.
        assertEquals("0:17", activity.timer())
        assertEquals(20000, progress.max)
        assertEquals(17500, progress.progress)
        // acceleration 4 (the default) makes AccelerateInterpolator(0.4): alpha = fraction^0.8
        assertEquals(0.125.pow(0.8).toFloat(), fade.alpha, 0.001f)
        assertEquals(ArgbEvaluator().evaluate(0.5f, Color.RED, Color.YELLOW), activity.background())
        assertTrue(activity.findViewById<View>(R.id.PageFrameLayout).keepScreenOn)
        advance(2500)
        // By 5100 ms after the tap the soft-start fade of the overlay has ended.
        assertEquals(0f, overlay.alpha)

        // 20100 ms after the tap the 20000 ms run is over; the asserts below fix the end state:
        // full fade, hidden controls, black background, placeholder text, full bar, overlay back
        // at 1 and the screen allowed to sleep.
        advance(15000)
        assertEquals(1f, fade.alpha)
        assertEquals(View.GONE, controls.visibility)
        assertEquals(Color.BLACK, activity.background())
        assertEquals(activity.getString(R.string.dummy_content), activity.timer())
        assertEquals(progress.max, progress.progress)
        assertEquals(1f, overlay.alpha)
        assertFalse(activity.findViewById<View>(R.id.PageFrameLayout).keepScreenOn)
        // 6000 ms more would move a running basic preset on, so an unchanged black shows the
        // changer was stopped.
        advance(6000)
        assertEquals("the colour changer has stopped", Color.BLACK, activity.background())
    }

    @Test
    fun secondTapRestartsTheCountdownWithoutTheEndsTeardown() {
        val activity = start("fadeoutDuration" to "20000")
        val overlay = activity.findViewById<View>(R.id.softstartOverlayView)
        activity.tap(R.id.countdownTimerFrameLayout)
        assertEquals("soft start off clears the overlay at once", 0f, overlay.alpha)
        advance(100)
        advance(10000)
        // 10100 ms into the run the second tap restarts it: 2600 ms later the timer reads 0:17 as
        // for a fresh start, while overlay, controls and keepScreenOn keep their running state.
        activity.tap(R.id.countdownTimerFrameLayout)
        advance(100)
        advance(2500)
        assertEquals("0:17", activity.timer())
        assertEquals(0f, overlay.alpha)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fullscreen_content_controls).visibility)
        assertTrue(activity.findViewById<View>(R.id.PageFrameLayout).keepScreenOn)
    }

    @Test
    fun destroyStopsTheRunningCountdown() {
        val controller = launch("fadeoutDuration" to "20000", "colorPreset" to "basic")
        val activity = controller.get()
        activity.tap(R.id.countdownTimerFrameLayout)
        advance(100)
        advance(2500)
        // The background colour and fade alpha read after destroy must not change over the next
        // 5000 ms, so both animations halt with the activity.
        controller.destroy()
        val background = activity.background()
        val fadeAlpha = activity.findViewById<View>(R.id.fadeoutView).alpha
        advance(5000)
        assertEquals(background, activity.background())
        assertEquals(fadeAlpha, activity.findViewById<View>(R.id.fadeoutView).alpha)
    }

    @Test
    fun screenTapTogglesControlsAndSystemBars() {
        val activity = start("fadeoutDuration" to "1000")
        val controls = activity.findViewById<View>(R.id.fullscreen_content_controls)
        val fade = activity.findViewById<View>(R.id.fadeoutView)
        // Each toggle is checked 600 ms after its tap, a 100 ms start frame plus 500 ms, which the
        // hide and show animations must fit within.
        activity.tap(R.id.PageFrameLayout)
        advance(100)
        advance(500)
        assertEquals(View.GONE, controls.visibility)
        assertTrue(fade.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        activity.tap(R.id.PageFrameLayout)
        advance(100)
        advance(500)
        assertEquals(View.VISIBLE, controls.visibility)
        assertEquals(1f, controls.alpha)
        // Showing clears every hiding flag and leaves only the two layout flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, fade.systemUiVisibility)

        // a touch pushes the auto-hide to 5 s after it
        val page = activity.findViewById<FrameLayout>(R.id.PageFrameLayout)
        val now = SystemClock.uptimeMillis()
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // 4999 ms after the touch the controls are still up; the extra 1 ms reaches the 5000 ms
        // mark, and the hide animation then runs within the next 600 ms.
        advance(4999)
        assertEquals(View.VISIBLE, controls.visibility)
        advance(1)
        advance(100)
        advance(500)
        assertEquals(View.GONE, controls.visibility)

        activity.tap(R.id.PageFrameLayout)
        advance(100)
        advance(500)
        // after a finished countdown a tap clears the fade view
        activity.tap(R.id.countdownTimerFrameLayout)
        advance(100)
        // 1100 ms is past the 1000 ms duration, so the countdown has ended and the fade view is
        // fully opaque.
        advance(1000)
        assertEquals(1f, fade.alpha)
        activity.tap(R.id.PageFrameLayout)
        advance(100)
        advance(500)
        assertEquals(0f, fade.alpha)

        // With timerAlwaysVisible on, a page tap leaves the controls shown but still sets the
        // fullscreen flag, which hides the status bar.
        val alwaysVisible = start("fadeoutDuration" to "1000", "timerAlwaysVisible" to true)
        alwaysVisible.tap(R.id.PageFrameLayout)
        advance(100)
        advance(500)
        assertEquals(View.VISIBLE, alwaysVisible.findViewById<View>(R.id.fullscreen_content_controls).visibility)
        assertTrue(alwaysVisible.findViewById<View>(R.id.fadeoutView).systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
    }

    @Test
    fun upShowsTheExitHintThatLastsFiveSeconds() {
        val activity = start("fadeoutDuration" to "20000")
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(activity.getString(R.string.tap_again_to_exit), ShadowToast.getTextOfLatestToast())
        advance(5000)
        // disarmed again: a second tap now only shows the hint (an armed one would end the JVM)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun menuOpensSettingsAndAbout() {
        val activity = start("fadeoutDuration" to "20000")
        val menu = RoboMenu(activity)
        // RoboMenu stands in for the action bar menu; onCreateOptionsMenu has to fill it before
        // the items can be found by id.
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings))
        // nextStartedActivity hands the intents back in the order they were started, so each check
        // sees its own item's target.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.onOptionsItemSelected(menu.findItem(R.id.action_about))
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
