/*
 * Checks the about screen under Robolectric with frames held. Its two texts must carry tappable
 * links, and the logo toggles the version line. The icon and the name block animate in, the
 * calvatixLogo view opens a view intent, and up finishes the screen. A second test times the
 * icon's pulse, during which the icon takes no tap.
 */
package org.calvatix.glynt

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private val about by lazy { Robolectric.buildActivity(AboutActivity::class.java).setup().get() }

    @Test
    fun showsLinkedTextsAndVersionAndAnimatesIn() {
        for (id in listOf(R.id.copyright, R.id.licenseTextView)) {
            val text = about.findViewById<TextView>(id)
            assertTrue((text.text as Spanned).getSpans(0, text.length(), URLSpan::class.java).isNotEmpty())
            assertTrue(text.movementMethod is LinkMovementMethod)
        }
        val version = about.findViewById<TextView>(R.id.appVersionTextView)
        assertEquals("1.0", version.text)
        about.findViewById<View>(R.id.appLogo).performClick()
        assertEquals(View.GONE, version.visibility)
        about.findViewById<View>(R.id.appLogo).performClick()
        assertEquals(View.VISIBLE, version.visibility)

        val icon = about.findViewById<View>(R.id.AppIcon)
        val nameAndCopyright = about.findViewById<View>(R.id.NameAndCopyrightLayout)
        // Before any frame has run, the icon sits at scale 0 and the name block 1000 px to the
        // right; the 1600 ms of advances below must carry both to their resting values.
        assertEquals(0f, icon.scaleX)
        assertEquals(1000f, nameAndCopyright.translationX)
        advance(100)
        advance(1500)
        assertEquals(1f, icon.scaleX, 0.001f)
        assertEquals(0f, nameAndCopyright.translationX)

        about.findViewById<View>(R.id.calvatixLogo).performClick()
        val store = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=sample.developer"), store.data)
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }

    @Test
    fun logoTakesNoTapUntilItsPulseEnds() {
        val icon = about.findViewById<View>(R.id.AppIcon)
        advance(100)
        advance(1500)
        icon.performClick()
        advance(100)
        advance(750)
        // 850 ms after the tap the pulse is still running, so the icon refuses taps and is not
        // back at scale 1; 750 ms later it has settled and is clickable again.
        assertFalse(icon.isClickable)
        assertTrue(icon.scaleX != 1f)
        advance(750)
        assertTrue(icon.isClickable)
        assertEquals(1f, icon.scaleX, 0.001f)
    }
}
