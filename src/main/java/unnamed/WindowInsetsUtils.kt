package unnamed

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Window insets for a listener that needs only the system window sides and the cutout. */
object WindowInsetsUtils {
    /**
     * insets is what the listener hands back to the view.
     */
    class Insets(val insets: WindowInsetsCompat) {
        val left: Int get() = insets.systemWindowInsetLeft
        val top: Int get() = insets.systemWindowInsetTop
        val right: Int get() = insets.systemWindowInsetRight
        val bottom: Int get() = insets.systemWindowInsetBottom

        /** The display cutout's safe side insets, or null without a cutout. */
        val cutout: Cutout? get() = insets.displayCutout?.let { Cutout(it.safeInsetLeft, it.safeInsetRight) }

        /**
         * Returns a new wrapper; this one keeps its values.
         */
        fun consumeCutout() = Insets(insets.consumeDisplayCutout())

        fun consumeInsets() = Insets(insets.consumeSystemWindowInsets())
    }

    class Cutout(val left: Int, val right: Int)

    fun setOnApplyInsets(view: View, listener: (View, Insets) -> Insets) {
        /**
         * The wrapper returned by the listener gives the insets passed on to the system.
         */
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets -> listener(v, Insets(insets)).insets }
    }
}
