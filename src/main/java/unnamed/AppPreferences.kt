package unnamed

import android.content.Context
import android.content.SharedPreferences

/** The one preferences file that the settings write and every screen reads. */
object AppPreferences {
    /**
     * Only this app can read the file. The name must stay "preferences", or saved settings are no
     * longer found.
     */
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /** The index of the chosen language in [Languages], or -1 when none was chosen. */
    fun getLanguage(context: Context): Int = getPreferences(context).getInt("language", -1)
}
