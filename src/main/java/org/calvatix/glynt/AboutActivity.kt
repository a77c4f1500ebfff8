package org.calvatix.glynt

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.animation.BounceInterpolator
import android.view.animation.CycleInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        // Html.fromHtml turns the markup into styled spans, and LinkMovementMethod is what lets
        // the links in them respond to taps.
        copyright.text = Html.fromHtml(getString(R.string.about_copyright))
        copyright.movementMethod = LinkMovementMethod.getInstance()

        licenseTextView.text = Html.fromHtml(getString(R.string.license_text))
        licenseTextView.movementMethod = LinkMovementMethod.getInstance()

        appVersionTextView.text = packageManager.getPackageInfo(packageName, 0).versionName

        appLogo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only VISIBLE and GONE are swapped; any other visibility, such as INVISIBLE,
                // stays as it is.
                when (appVersionTextView.visibility) {
                    View.VISIBLE -> appVersionTextView.visibility = View.GONE
                    View.GONE -> appVersionTextView.visibility = View.VISIBLE
                }
            }
        })

        // The zero-length run snaps the icon to scale 0 first, so the bouncing run grows it from
        // nothing to full size over 1.5 s.
        AppIcon?.animate()?.run {
            scaleX(0f).scaleY(0f).setDuration(0).start()
            scaleX(1f).scaleY(1f).setInterpolator(BounceInterpolator()).setDuration(1500).start()
        }
        NameAndCopyrightLayout?.animate()?.run {
            translationX(1000f).setDuration(0).start()
            translationX(0f).setDuration(500).setInterpolator(DecelerateInterpolator()).start()
        }
    }

    /**
     * when user clicks on the 'glynt' logo, it pulses around 1.1x scale for 1.5 seconds; further clicks are
     * ignored until the animation has ended
     */
    fun onClickLogo(v: View) {
        v.isClickable = false
        v.animate().run {
            scaleX(1.1f)
            scaleY(1.1f)
            // CycleInterpolator(5f) plays the scale change as five sine cycles across the 1500 ms,
            // so the view swings around its size and ends back where it began.
            interpolator = CycleInterpolator(5f)
            duration = 1500

            withEndAction {
                v.isClickable = true
            }

            start()
        }
    }

    fun onClickCalvatixLogo(v: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=sample.developer"))
        startActivity(browserIntent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // finish() closes the screen, but the call still falls through to the superclass and
            // returns its result.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item);
    }
}
