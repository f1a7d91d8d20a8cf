package unnamed

import android.content.Context
import android.content.res.Configuration

/** The viewer's light or dark theme, saved in [AppPreferences], and who is told of a change. */
object ThemeManager {
    /** SYSTEM, the default, follows the configuration's night mode. */
    enum class Theme { SYSTEM, LIGHT, DARK }

    interface Listener {
        fun onThemeChanged(theme: Theme)
    }

    private const val KEY_THEME = "theme"
    /**
     * A listener stays here until removeListener is called with it.
     */
    private val listeners = mutableListOf<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * The ordinal is saved, so reordering Theme changes what saved values mean. SYSTEM when
     * nothing is saved.
     */
    private fun getTheme(context: Context): Theme =
        Theme.values()[AppPreferences.getPreferences(context).getInt(KEY_THEME, Theme.SYSTEM.ordinal)]

    fun setTheme(context: Context, theme: Theme) {
        AppPreferences.getPreferences(context).edit().putInt(KEY_THEME, theme.ordinal).apply()
        // A copy, since a listener that recreates its activity removes itself
        for (listener in listeners.toList()) {
            listener.onThemeChanged(theme)
        }
    }

    fun isDarkTheme(context: Context): Boolean = when (getTheme(context)) {
        Theme.LIGHT -> false
        Theme.DARK -> true
        // Only the night bits count. UI_MODE_NIGHT_UNDEFINED counts as light.
        Theme.SYSTEM -> context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
    }
}
