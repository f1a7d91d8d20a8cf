/*
 * Gives every RecyclerView item the same fixed left and right pixel offsets, leaving its top and
 * bottom offsets untouched.
 */
package andrey.skobtsov.pixelimageviewer

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MarginItemDecoration(private val marginLeft: Int, private val marginRight: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = marginLeft
        outRect.right = marginRight
    }
}
