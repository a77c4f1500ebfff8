package org.calvatix.glynt

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * A full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
class FullscreenActivity : AppCompatActivity() {
    /**
     * Whether the countdown controls are currently shown.
     */
    private var mVisible: Boolean = false
    private lateinit var prefs: SharedPreferences
    private var fadeoutDuration: Long = 0
    private var exitArmed = false
    private var fadeoutFinished: Boolean = false

    private val colorChanger = ColorChanger()

    private var fadeoutAnimator: ViewPropertyAnimator? = null
    private var softStartAnimator: ViewPropertyAnimator? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        mVisible = true

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // An empty value means settings were never saved, so settings open first. The activity
        // still goes on below and uses the "20000" default until the user returns.
        if (prefs.getString("fadeoutDuration", "") == "") {
            this.navigateToSettings()
        }

        // A non-numeric stored string makes toLong throw here, so the settings screen has to store
        // digits only.
        fadeoutDuration = prefs.getString("fadeoutDuration", "20000")!!.toLong()

        findViewById<FrameLayout>(R.id.PageFrameLayout).setOnClickListener { view: View? ->

            this.toggle()
        }
        // A tap on the timer starts the colour changer only if it is idle, but it restarts the
        // countdown on every tap.
        findViewById<FrameLayout>(R.id.countdownTimerFrameLayout).setOnClickListener { button: View? ->
            /* "flick the lightswitch"*/
            if(!colorChanger.isRunning) colorChanger.start();
            this.startCountDown()
        }

        /* by default, android will eat the events on the countdownTimer
           but we still want the main screen's hide functionality, so
           shuffle control around manually
         */
        findViewById<FrameLayout>(R.id.countdownTimerFrameLayout).setOnTouchListener(mDelayHideTouchListener)
        // Both frames return false from this listener, so each touch only pushes back the
        // auto-hide and still reaches the click handlers.
        findViewById<FrameLayout>(R.id.PageFrameLayout).setOnTouchListener(mDelayHideTouchListener)

        val animationListener = ValueAnimator.AnimatorUpdateListener {
            animator ->
            // this is actually an Integer, but is subtyped to Object, so we need to cast explicitly.
            val color = animator.animatedValue as Int
            findViewById<FrameLayout>(R.id.PageFrameLayout).setBackgroundColor(color);
        }
        // The preset key falls back to "" when unset, so the "off" branch only applies if
        // getString returns null. A key missing from presets passes null to setup.
        colorChanger.setup(ColorChanger.presets[prefs.getString("colorPreset", "") ?: "off"],
            animationListener, fadeoutDuration)

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // A running countdown would otherwise keep animating, and holding, the destroyed views.
        colorChanger.stop()
        fadeoutAnimator?.cancel()
        mHideHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home exits only on a second tap within five seconds. The first tap arms exit and
                // shows a hint, and the posted runnable disarms it again.
                if (exitArmed) {
                    finishAffinity()
                    // finishAffinity alone would leave the process alive, and this call ends it
                    // right away.
                    System.exit(0)
                    return true
                } else {
                    exitArmed = true
                    Toast.makeText(this, getString(R.string.tap_again_to_exit), Toast.LENGTH_LONG).show()
                    Handler().postDelayed({ exitArmed = false }, 5000)
                }
            }
            R.id.action_settings -> navigateToSettings()
            R.id.action_about -> startActivity(Intent(this, AboutActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    private fun navigateToSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))

    }

    private fun toggle() {

        /*
            two actions:

            [react] any action on screen dismisses the screen hard
            (if it's fading in from using the button, finish now)

            [display] a screen tap toggles the display of the countdown timer itself
         */

        if (fadeoutFinished) {
            // Once the countdown has finished, a tap hides the fade view quickly. Clearing the
            // listener keeps this fade-out from running the FadeoutListener teardown a second
            // time.
            fadeoutAnimator
                ?.setDuration(UI_SHOW_DURATION)
                ?.setInterpolator(AccelerateInterpolator())
                ?.alpha(0f)
                ?.setListener(null) // not going to act on this fadeout
                ?.start()
        }

        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    private fun hide() {

        // With "timerAlwaysVisible" set, only the system bars hide, and the controls keep their
        // alpha and visibility.
        if (!prefs.getBoolean("timerAlwaysVisible", false)) {
            findViewById<FrameLayout>(R.id.fullscreen_content_controls).animate()
                ?.setDuration(UI_HIDE_DURATION)
                ?.setInterpolator(AccelerateInterpolator())
                ?.alpha(0f)
                ?.setUpdateListener(null)
                ?.setUpdateListener({animation ->
                    // will always receive 0.0f until either cancelled or finished with 1.0f
                    if (animation.animatedFraction == 1.0f) {
                        // GONE is set only on the final frame so the controls stay laid out while
                        // they fade. A cancelled hide leaves them VISIBLE at partial alpha.
                        findViewById<FrameLayout>(R.id.fullscreen_content_controls).visibility =
                            View.GONE
                    }
                })
                ?.start()
        }

        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {

        // Show the system bar
        findViewById<View>(R.id.fadeoutView).systemUiVisibility =
             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;


        findViewById<FrameLayout>(R.id.fullscreen_content_controls).animate()
            ?.setDuration(UI_SHOW_DURATION)
            ?.setInterpolator(AccelerateInterpolator())
            ?.alpha(1f)
            ?.setUpdateListener(null)
            ?.setUpdateListener({animation ->
                // will always receive 0.0f until either cancelled or finished with 1.0f
                if (animation.animatedFraction == 0f) {
                    // VISIBLE is set on the first frame, before alpha rises, so the fade-in is
                    // actually drawn.
                    findViewById<FrameLayout>(R.id.fullscreen_content_controls).visibility =
                        View.VISIBLE
                }
            })
            ?.start()

        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis] milliseconds, canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Removing first makes sure only the latest touch's deadline applies, so there is always
        // one pending auto-hide at most.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    private val mHidePart2Runnable: Runnable = object : Runnable {

        override fun run() {

            // Delayed removal of status and navigation bar
            findViewById<View>(R.id.fadeoutView)
                .systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LOW_PROFILE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        }
    }

    @SuppressLint("InlinedApi")
    private val mShowPart2Runnable: Runnable = object : Runnable {
        override fun run() {
        }
    }

    private val mHideHandler: Handler = Handler()


    private val mHideRunnable: Runnable = object : Runnable {
        override fun run() {
            hide()
        }
    }


    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    private val mDelayHideTouchListener: View.OnTouchListener = object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
                if (AUTO_HIDE) {
                    delayedHide(AUTO_HIDE_DELAY_MILLIS)
                }

                return false
            }
        }

    private fun setFadeout() {

        /* "reset" will happen before this, make sure we actually
           are at a full fade
        */
        findViewById<View>(R.id.fadeoutView).alpha = 0f


        fadeoutAnimator = findViewById<View>(R.id.fadeoutView)
            .animate()

        fadeoutAnimator?.setDuration(fadeoutDuration)
            ?.alpha(1f)
            ?.setInterpolator(AccelerateInterpolator(prefs.getInt("fadeoutAcceleration", 4) / 10.0f))
            ?.setUpdateListener {
                // Remaining time comes from the play time, not the fraction, because the
                // interpolator bends the alpha curve while the clock stays linear. With a 20000 ms
                // duration at 7500 ms played, 12500 ms remain, shown as "0:12".
                val millis = fadeoutDuration - it.currentPlayTime
                val seconds = millis / 1000
                findViewById<TextView>(R.id.timerText).text = String.format("%d:%02d", seconds / 60, seconds % 60);
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.max = fadeoutDuration.toInt()
                progressBar.progress = millis.toInt()

                // The listener fires on every frame; only the last frame of an unbroken run
                // reaches a fraction of exactly 1.0, so this flag stays true only when the
                // countdown ran out, and onAnimationEnd relies on it to tell a finished fade from
                // a cancelled one.
                fadeoutFinished = (it.animatedFraction == 1.0f)
            }
            ?.setListener(FadeoutListener())
    }

    private fun setSoftStart() {
        if(prefs.getBoolean("softStart", false)) {

            // The overlay reaches alpha 0 over 1.5 s with no explicit start; a
            // ViewPropertyAnimator begins on its own at the next frame.
            softStartAnimator = findViewById<View>(R.id.softstartOverlayView)
                .animate()
            softStartAnimator
                ?.setDuration(SOFT_START_DURATION.toLong())
                ?.setInterpolator(AccelerateInterpolator())
                ?.alpha(0f);
        } else {
            // With soft start off, the overlay is cleared at once so it never covers the fade.
            findViewById<View>(R.id.softstartOverlayView).alpha = 0.0f
        }
    }

    private fun startCountDown() {
        // setFadeout has to run first, because it resets alpha and builds the animator that is
        // started below.
        setFadeout()
        setSoftStart()
        fadeoutAnimator?.start();
    }

    private fun stopCountDown() {

        // The update listener is removed after the cancel so the reset text and progress below are
        // not overwritten by a late frame.
        fadeoutAnimator?.cancel()
        fadeoutAnimator?.setUpdateListener(null)

        findViewById<FrameLayout>(R.id.fullscreen_content_controls).alpha = 0f
        findViewById<FrameLayout>(R.id.fullscreen_content_controls).visibility =
            View.GONE

        findViewById<FrameLayout>(R.id.PageFrameLayout).setBackgroundColor(Color.BLACK);
        findViewById<TextView>(R.id.timerText).text = resources.getText(R.string.dummy_content);
        // The bar is filled to max to show a full timer again for the next run.
        findViewById<ProgressBar>(R.id.progressBar).progress = findViewById<ProgressBar>(R.id.progressBar).max;
    }

    inner class FadeoutListener: Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                // Screen stays on only when the fade begins from fully clear, which setFadeout
                // always forces before start.
                if(findViewById<View>(R.id.fadeoutView).alpha == 0.0f) {
                    findViewById<FrameLayout>(R.id.PageFrameLayout).keepScreenOn = true
                }
            }

            override fun onAnimationEnd(animation: Animator?) {
                // Clickability follows the timer frame's current alpha, so a frame faded to 0
                // stops taking taps until something raises its alpha again.
                findViewById<FrameLayout>(R.id.countdownTimerFrameLayout).isClickable =
                    findViewById<FrameLayout>(R.id.countdownTimerFrameLayout).alpha > 0.0f
                // A cancelled run also ends up here; without the finished check, a cancel would
                // tear down the countdown and the colour changer too.
                if (fadeoutFinished) {
                    findViewById<FrameLayout>(R.id.PageFrameLayout).keepScreenOn = false
                    stopCountDown()
                    colorChanger.stop()
                    // just finished an animation, so set this back to default
                    findViewById<View>(R.id.softstartOverlayView).alpha = 1.0f
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

        }

    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private const val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private const val AUTO_HIDE_DELAY_MILLIS = 5000

        /**
         * Some older devices needs a small delay between UI widget updates
         * and a change of the status and navigation bar.
         */
        private const val UI_ANIMATION_DELAY = 300

        private const val UI_SHOW_DURATION = 500L
        private const val UI_HIDE_DURATION = 500L
        private const val SOFT_START_DURATION = 1500
    }
}
