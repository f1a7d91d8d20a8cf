package unnamed

import andrey.skobtsov.pixelimageviewer.paid.R
import android.content.Context
import java.util.Locale

/** The languages that the settings offer, by index: 0 English, 1 Russian. */
object Languages {
    /**
     * Both arrays share indexes. An index outside 0..1 throws.
     */
    private val names = intArrayOf(R.string.language_english, R.string.language_russian)
    private val locales = arrayOf(Locale("en"), Locale("ru"))

    fun getName(context: Context, index: Int): String = context.getString(names[index])

    fun getLocale(index: Int): Locale = locales[index]
}
