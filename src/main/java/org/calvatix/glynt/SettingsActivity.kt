package org.calvatix.glynt

import android.os.Bundle
import android.text.InputType
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat

/**
 * Sets the values that FullscreenActivity reads from the default SharedPreferences. The up arrow
 * leads to the parent activity named in the manifest, which is created anew with them.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * On a recreation the fragment manager restores the settings fragment itself, so a new one is
     * added only on a fresh start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // FullscreenActivity reads the duration with toLong, so only digits are typed and saved.
            findPreference<EditTextPreference>("fadeoutDuration")?.run {
                setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER }
                // The pattern needs at least one digit, so an empty entry is refused too. A false
                // result drops the change and the saved value stays as it was.
                setOnPreferenceChangeListener { _, value -> (value as String).matches(Regex("[0-9]+")) }
            }
        }
    }
}
