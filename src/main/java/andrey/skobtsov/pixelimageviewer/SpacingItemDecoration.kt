/*
 * Adds an 8 dp gap above the first adapter item and below the last one. The dp value is converted
 * to pixels with the view's display metrics on every call, and all other items get no offset.
 */
package andrey.skobtsov.pixelimageviewer

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class SpacingItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        if (itemPosition == 0) {
            // For example, at a density of 2.0, 8 dp becomes 16 px. With a single item, position 0
            // takes this branch and gets only the top gap.
            outRect.top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, view.context.resources.displayMetrics).roundToInt()
        }
        else if (itemPosition == (parent.adapter?.itemCount ?: 0) - 1) {
            outRect.bottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, view.context.resources.displayMetrics).roundToInt()
        }
    }
}
