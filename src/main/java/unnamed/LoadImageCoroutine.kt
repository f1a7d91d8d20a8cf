/*
 * Loads an image from a content URI on the IO dispatcher, then fills the viewer's info rows and
 * image view back in the caller's context. GIFs are read by GifDecoder, which serves as the
 * drawable itself and reports a frame count; other types are decoded into a BitmapDrawable.
 * Decoding writes imageWidth and imageHeight on the activity, and the later UI steps read them for
 * the labels and the layout. An exception or a null stream gives null, which shows a toast and
 * hides the progress bar.
 */
package unnamed

import andrey.skobtsov.pixelimageviewer.ImageViewerActivity
import andrey.skobtsov.pixelimageviewer.paid.R
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import kotlin.math.roundToInt

internal suspend fun loadImage(activity: ImageViewerActivity, uriHolder: UriHolder) {
    // Stays -1 unless the GIF branch runs, so the frame row is shown only for GIFs.
    var frameCount = -1
    val imageDrawable: Drawable? = withContext(Dispatchers.IO) {
        try {
            when (activity.contentResolver.getType(uriHolder.uri)) {
                "image/gif" -> {
                    val gifDecoder = GifDecoder(activity.contentResolver, uriHolder.uri)
                    frameCount = gifDecoder.frameCount()
                    activity.imageWidth = gifDecoder.currentFrame().width
                    activity.imageHeight = gifDecoder.currentFrame().height
                    gifDecoder
                }
                else -> {
                    // A null stream makes the whole result null, which leads to the failure path;
                    // use closes the stream after decoding.
                    activity.contentResolver.openInputStream(uriHolder.uri)?.use {
                        BitmapDrawable(activity.resources, it).also {
                            activity.imageWidth = it.bitmap.width
                            activity.imageHeight = it.bitmap.height
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            // Any exception, including one thrown while reading the type or decoding, turns into
            // the failure path.
            null
        }
    }

    if (imageDrawable == null) {
        Toast.makeText(activity, R.string.failed_to_load_image, Toast.LENGTH_LONG).show()
        activity.findViewById<MaterialProgressBar>(R.id.loading_progress).visibility = View.GONE
    } else {
        if (frameCount != -1) {
            activity.findViewById<TextView>(R.id.image_frames).text = "$frameCount"
            activity.findViewById<TableRow>(R.id.image_frames_container).visibility = View.VISIBLE
        }

        // Filtering stays off unless the antialiasing preference is set, so scaled pixels keep
        // hard edges by default.
        imageDrawable.isFilterBitmap = AppPreferences.getPreferences(activity).getBoolean("antialiasing_enabled", false)
        activity.findViewById<TableRow>(R.id.image_width_container).visibility = View.VISIBLE
        activity.findViewById<TableRow>(R.id.image_height_container).visibility = View.VISIBLE
        activity.findViewById<TextView>(R.id.image_width).text = "${activity.imageWidth}"
        activity.findViewById<TextView>(R.id.image_height).text = "${activity.imageHeight}"
        activity.findViewById<ImageView>(R.id.image).setImageDrawable(imageDrawable)
        activity.findViewById<MaterialProgressBar>(R.id.loading_progress).visibility = View.GONE
        // Restore the saved scale and position, or fit the image when there is no saved state
        activity.savedState.let {
            if (it != null) {
                with(activity.findViewById<ImageView>(R.id.image)) {
                    val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
                    // For example, a 100x50 image at scale 2.5 gets a 250x125 view.
                    layoutParams.width = (activity.imageWidth * activity.currentScale).roundToInt()
                    layoutParams.height = (activity.imageHeight * activity.currentScale).roundToInt()
                    // Container width 1000, saved marginLeft -200 and centerX 300 give 500 - 200 -
                    // 300 = 0.
                    layoutParams.leftMargin = activity.findViewById<FrameLayout>(R.id.image_container).width / 2 + it.marginLeft - it.centerX
                    layoutParams.topMargin = activity.findViewById<FrameLayout>(R.id.image_container).height / 2 + it.marginTop - it.centerY
                    // Assigning layoutParams again makes the view apply the new size and margins.
                    this.layoutParams = layoutParams
                    activity.stateChanged = true
                }
            } else {
                activity.fitImageToScreen()
            }
        }
    }
}
