/*
 * Plays a GIF as a Drawable. The constructor reads the whole stream into memory, has Glide's
 * decoder parse it and renders the first frame, throwing IOException if any of these steps fails.
 * draw() stretches the current bitmap over the bounds. setVisible() starts or stops a
 * self-scheduled callback, and run() advances a frame, redraws and schedules the next one, so
 * frames change only while the drawable is visible. NewBitmapProvider hands the decoder fresh
 * allocations and keeps no pool.
 */
package unnamed

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.SystemClock
import com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider
import com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import java.io.IOException

/**
 * A Drawable that plays the GIF at [uri]: it draws the current frame into its bounds and, while it
 * is visible, moves to the next one after the frame's delay. Glide's StandardGifDecoder does the
 * decoding.
 */
class GifDecoder(contentResolver: ContentResolver, uri: Uri) : Drawable(), Runnable {
    private val decoder = StandardGifDecoder(NewBitmapProvider)
    private val paint = Paint()
    private var frame: Bitmap

    init {
        // A null stream and a stream that reads fully are both handled here; only a readable
        // resolver Uri gets past this line.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("No data: $uri")
        if (decoder.read(bytes) != STATUS_OK || decoder.frameCount == 0) {
            throw IOException("Not a GIF: $uri")
        }
        // The decoder starts before any frame; this first advance selects frame 0 for nextFrame to
        // render.
        decoder.advance()
        frame = decoder.nextFrame ?: throw IOException("No frame: $uri")
    }

    fun frameCount(): Int = decoder.frameCount

    fun currentFrame(): Bitmap = frame

    override fun draw(canvas: Canvas) {
        // A null source rect takes the whole frame. Its intrinsic size equals the frame size, so
        // it is drawn unscaled when the bounds match.
        canvas.drawBitmap(frame, null, bounds, paint)
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        val changed = super.setVisible(visible, restart)
        if (!visible) {
            unscheduleSelf(this)
        } else if (changed || restart) {
            scheduleNextFrame()
        }
        return changed
    }

    private fun scheduleNextFrame() {
        // Cancelling first keeps at most one pending callback, even when run() and setVisible()
        // both schedule.
        unscheduleSelf(this)
        // A one-frame GIF is never scheduled, so it stays still.
        if (decoder.frameCount > 1) {
            // The wait is the current frame's delay. With 100 ms frames, run() fires 100 ms from
            // now.
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.nextDelay)
        }
    }

    /** Moves to the next frame. */
    override fun run() {
        decoder.advance()
        // If the decoder yields no bitmap, the previous frame stays on screen.
        decoder.nextFrame?.let { frame = it }
        invalidateSelf()
        scheduleNextFrame()
    }

    override fun setFilterBitmap(filter: Boolean) {
        paint.isFilterBitmap = filter
        invalidateSelf()
    }

    override fun isFilterBitmap(): Boolean = paint.isFilterBitmap

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Frames may contain transparent pixels, so the drawable is never reported as opaque.
     */
    @Deprecated("Deprecated in Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = frame.width

    override fun getIntrinsicHeight(): Int = frame.height

    /** Gives the decoder new bitmaps and arrays; the released ones are left to the collector. */
    private object NewBitmapProvider : BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
            Bitmap.createBitmap(width, height, config)

        /**
         * Released bitmaps and arrays are simply dropped; each obtain allocates anew.
         */
        override fun release(bitmap: Bitmap) {}

        override fun obtainByteArray(size: Int) = ByteArray(size)

        override fun release(bytes: ByteArray) {}

        override fun obtainIntArray(size: Int) = IntArray(size)

        override fun release(array: IntArray) {}
    }
}
