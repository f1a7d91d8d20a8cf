package unnamed

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Base of every screen: its state is saved by [saveState] both for the system and for [recreate],
 * which restarts the screen in place (for a new theme or language) and hands the state on to
 * [getRestoredState]. The screen is shown in the language chosen in the settings.
 */
abstract class BaseActivity : ComponentActivity() {
    /** Set when [recreate] finishes this instance, so that onPause leaves the transition alone. */
    var isRecreating = false
        private set

    /**
     * True only between onResume and onPause. recreate acts at once only then.
     */
    private var inFront = false
    /**
     * Set by recreate while another screen is in front. The next onResume acts on it.
     */
    private var recreatePending = false
    /**
     * The language index this instance was built with, or -1. onResume compares it with the saved
     * one.
     */
    private var language = -1

    abstract fun saveState(outState: Bundle)

    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so the chosen locale reaches every resource this
        // screen loads.
        language = AppPreferences.getLanguage(newBase)
        if (language == -1) {
            super.attachBaseContext(newBase)
        } else {
            val configuration = Configuration(newBase.resources.configuration)
            configuration.setLocale(Languages.getLocale(language))
            super.attachBaseContext(newBase.createConfigurationContext(configuration))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        inFront = true
        // A language chosen on another screen while this one was behind takes effect when it
        // returns.
        if (recreatePending || language != AppPreferences.getLanguage(this)) {
            recreate()
        }
    }

    override fun onPause() {
        inFront = false
        super.onPause()
    }

    override fun recreate() {
        // A screen behind another waits until it is in front again, or it would jump above it
        if (!inFront) {
            recreatePending = true
            return
        }
        isRecreating = true
        val state = Bundle()
        saveState(state)
        // The copied intent opens the same data again, with the saved state added.
        startActivity(Intent(intent).putExtra(KEY_RESTORED_STATE, state))
        finish()
        // No animation, so the restart looks like a change in place.
        overridePendingTransition(0, 0)
    }

    /** The state that the instance before [recreate] saved, or null. */
    fun getRestoredState(): Bundle? =
        intent.getBundleExtra(KEY_RESTORED_STATE)?.apply { classLoader = this@BaseActivity.classLoader }

    /**
     * SYSTEM also flips, to the opposite of the current night mode, and is saved as LIGHT or DARK.
     */
    fun switchTheme() {
        ThemeManager.setTheme(this,
            if (ThemeManager.isDarkTheme(this)) ThemeManager.Theme.LIGHT else ThemeManager.Theme.DARK)
    }

    companion object {
        private const val KEY_RESTORED_STATE = "restored_state"
    }
}
