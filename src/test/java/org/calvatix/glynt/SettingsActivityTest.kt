/*
 * Checks the settings screen under Robolectric: the defaults it stores on opening, that each
 * control writes its key to the default SharedPreferences, that a main screen created from the up
 * intent runs with those values, and that a duration other than digits is refused. The activity
 * and its fragment are fields built when the class is made, so every test begins on an opened
 * settings screen.
 */
package org.calvatix.glynt

import android.animation.ArgbEvaluator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
    private val fragment = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat

    /** Types [text] into the duration's dialog and taps OK; returns the field. */
    private fun enterDuration(text: String): EditText {
        // The dialog needs a frame to appear, hence advance(100); the positive button hands the
        // text to the change listener, which keeps the old value unless the text is all digits.
        fragment.findPreference<EditTextPreference>("fadeoutDuration")!!.performClick()
        advance(100)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(android.R.id.edit)!!
        field.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        advance(100)
        return field
    }

    @Test
    fun savesTheSettingsThatANewMainScreenUses() {
        // These values stand before any input, so opening the screen alone has stored the
        // defaults: 20000 ms, preset off and acceleration 4.
        assertEquals("20000", prefs.getString("fadeoutDuration", null))
        assertEquals("off", prefs.getString("colorPreset", null))
        assertEquals(4, prefs.getInt("fadeoutAcceleration", 0))

        enterDuration("5000")
        val presets = fragment.findPreference<ListPreference>("colorPreset")!!
        // The list's entry values are the preset keys in the same order, so item 5 below picks the
        // sixth key, "fading red".
        assertEquals(ColorChanger.presets.keys.toList(), presets.entryValues.map { it.toString() })
        presets.performClick()
        advance(100)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 5, 5)
        advance(100)
        fragment.findPreference<SwitchPreferenceCompat>("timerAlwaysVisible")!!.performClick()
        fragment.findPreference<SwitchPreferenceCompat>("softStart")!!.performClick()
        // Setting value in code stores it without a drag on the bar.
        fragment.findPreference<SeekBarPreference>("fadeoutAcceleration")!!.value = 10

        assertEquals("5000", prefs.getString("fadeoutDuration", null))
        assertEquals("fading red", prefs.getString("colorPreset", null))
        assertTrue(prefs.getBoolean("timerAlwaysVisible", false))
        assertTrue(prefs.getBoolean("softStart", false))
        assertEquals(10, prefs.getInt("fadeoutAcceleration", 4))

        // Up goes to the manifest's parent through the system, which Robolectric leaves out:
        // the arrow is taken, and the parent intent names the main screen.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home))
        val up = settings.supportParentActivityIntent!!
        assertEquals(FullscreenActivity::class.java.name, up.component!!.className)
        // Frames run freely in this class until here; pausing now lets the main screen's countdown
        // be stepped frame by frame.
        ShadowChoreographer.setPaused(true)
        val main = Robolectric.buildActivity(FullscreenActivity::class.java, up).setup().get()
        main.findViewById<View>(R.id.countdownTimerFrameLayout).performClick()
        advance(100)
        advance(1000)
        // With the saved 5000 ms, 1100 ms after the tap 1000 ms have counted, leaving 4000 ms
        // shown as 0:04; fraction 1000/5000 = 0.2 puts the background 0.2 of the way from red to
        // black and, squared, gives the alpha 0.04.
        assertEquals("0:04", main.findViewById<TextView>(R.id.timerText).text.toString())
        assertEquals(ArgbEvaluator().evaluate(0.2f, Color.RED, Color.BLACK),
            (main.findViewById<View>(R.id.PageFrameLayout).background as ColorDrawable).color)
        // acceleration 10 makes AccelerateInterpolator(1.0): alpha = fraction^2
        assertEquals(0.04f, main.findViewById<View>(R.id.fadeoutView).alpha, 0.001f)
    }

    @Test
    fun durationOtherThanDigitsIsRefused() {
        enterDuration("5000")
        // "12a" and the empty string both fail the digit pattern, which needs at least one digit,
        // so the stored value stays "5000"; the field returned comes from the "12a" dialog.
        val field = enterDuration("12a")
        enterDuration("")
        assertEquals("5000", prefs.getString("fadeoutDuration", null))
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.inputType)
    }
}
