/*
 * Robolectric tests of the image viewer, using native graphics so real bitmaps decode and draw.
 * Each test opens ImageViewerActivity through the Screens helpers, mostly on a 4×3 red PNG. They
 * check its layout, GIF playback, error toasts, touch gestures, state kept across both kinds of
 * recreation, the theme switch, the ways into the settings and the rendering preferences. Screens
 * are closed after every test.
 */
package andrey.skobtsov.pixelimageviewer

import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import andrey.skobtsov.pixelimageviewer.paid.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.AppPreferences
import unnamed.GifDecoder
import unnamed.ThemeManager
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageViewerTest {
    /**
     * The expected sizes and margins below all follow from this 4:3 ratio.
     */
    private val png = Screens.resource("red_4x3.png")

    @After
    fun closeScreens() = Screens.closeAll()

    private fun ImageViewerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ImageViewerActivity.imageParams() =
        findViewById<ImageView>(R.id.image).layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Checks that the image is fitted inside its container and centred in it.
     */
    private fun ImageViewerActivity.assertFitted() {
        val container = findViewById<FrameLayout>(R.id.image_container)
        val params = imageParams()
        // The smaller axis scale fits the whole image. In a 1000×600 container, the scale is
        // min(250, 200) = 200, giving an 800×600 image with a left margin of 100 and a top margin
        // of 0.
        val scale = minOf(container.width / 4f, container.height / 3f)
        assertEquals(Math.round(4 * scale), params.width)
        assertEquals(Math.round(3 * scale), params.height)
        // Integer division, as in the margins the viewer sets.
        assertEquals((container.width - params.width) / 2, params.leftMargin)
        assertEquals((container.height - params.height) / 2, params.topMargin)
    }

    /** One event of a gesture on the image, with a finger at each of [points]. */
    private fun ImageViewerActivity.touch(action: Int, vararg points: Float) {
        // points holds x, y pairs, so four floats make two fingers, with pointer ids 0 and 1.
        val count = points.size / 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[2 * it]; y = points[2 * it + 1] } }
        // The event goes to the container, which handles gestures for the image inside it.
        val event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        findViewById<FrameLayout>(R.id.image_container).dispatchTouchEvent(event)
    }

    @Test
    fun showsPngWithItsNameSizeAndDimensionsFittedToTheScreen() {
        val viewer = Screens.openViewer(png)
        assertEquals("red_4x3.png", viewer.text(R.id.file_name))
        // Under 1024 bytes the formatter stays in unit 0, so the text is the exact byte count with
        // the bytes unit.
        assertEquals("${png.length()} B", viewer.text(R.id.file_size))
        assertEquals("4", viewer.text(R.id.image_width))
        assertEquals("3", viewer.text(R.id.image_height))
        // The frame-count row shows only for animated images.
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.image_frames_container).visibility)
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.loading_progress).visibility)
        viewer.assertFitted()
    }

    @Test
    fun playsGifAndShowsItsFrameCount() {
        val viewer = Screens.openViewer(Screens.resource("three_frames.gif"))
        assertEquals("3", viewer.text(R.id.image_frames))
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.image_frames_container).visibility)
        assertEquals("3", viewer.text(R.id.image_width))
        val gif = viewer.findViewById<ImageView>(R.id.image).drawable as GifDecoder
        // Each frame shows for 100 ms, then the GIF starts again
        val colours = mutableListOf(gif.currentFrame().getPixel(1, 1))
        // 35 steps of 10 ms cover 350 ms, which crosses the frame changes at 100, 200 and 300 ms.
        // A colour is recorded only when it differs from the last one, which gives red, green,
        // blue and then red again.
        repeat(35) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            gif.currentFrame().getPixel(1, 1).let { if (it != colours.last()) colours.add(it) }
        }
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE, Color.RED), colours)
    }

    @Test
    fun toastsWhenNoImageIsPassedOrItDoesNotDecode() {
        // A viewer opened without a file must toast and hide the spinner.
        val none = Screens.openViewer(null)
        assertEquals(none.getString(R.string.no_image_passed), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, none.findViewById<View>(R.id.loading_progress).visibility)
        // The fit button must not fail when there is no image; the test passes if this click does
        // not throw.
        none.findViewById<View>(R.id.fit_center).performClick()

        // The .png name does not matter: the content cannot be decoded.
        val broken = File.createTempFile("broken", ".png").apply { writeText("not an image") }
        val viewer = Screens.openViewer(broken)
        assertEquals(viewer.getString(R.string.failed_to_load_image), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.loading_progress).visibility)

        // The file manager gives no row for a file that is gone: the name comes from the Uri
        val gone = Screens.openViewer(File(broken.parent, "gone.png"))
        assertEquals("gone.png", gone.text(R.id.file_name))
        // Without a size, the whole size row is hidden rather than left empty.
        assertEquals(View.GONE, gone.findViewById<View>(R.id.file_size_container).visibility)
        assertEquals(gone.getString(R.string.failed_to_load_image), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dragMovesPinchScalesTapTogglesFullscreenAndFitFitsAgain() {
        val viewer = Screens.openViewer(png)
        // Left margin, top margin and width of the fitted image.
        val start = viewer.imageParams().let { Triple(it.leftMargin, it.topMargin, it.width) }

        // The drag moves the image by the total offset from the down point, (30, 40), whatever the
        // steps in between.
        viewer.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        viewer.touch(MotionEvent.ACTION_MOVE, 110f, 120f)
        viewer.touch(MotionEvent.ACTION_MOVE, 130f, 140f)
        viewer.touch(MotionEvent.ACTION_UP, 130f, 140f)
        assertEquals(start.first + 30, viewer.imageParams().leftMargin)
        assertEquals(start.second + 40, viewer.imageParams().topMargin)
        assertFalse(viewer.isImageFullScreen)

        // Fingers 100 px apart spread to 200 px about their midpoint (150, 100)
        val left = viewer.imageParams().leftMargin
        // ACTION_POINTER_DOWN carries in its index bits that the new finger is pointer 1.
        val pointerDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        viewer.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        viewer.touch(pointerDown, 100f, 100f, 200f, 100f)
        viewer.touch(MotionEvent.ACTION_MOVE, 50f, 100f, 250f, 100f)
        assertEquals(start.third * 2, viewer.imageParams().width)
        // The left edge scales away from the midpoint. For example, with left = 20 the new margin
        // is 150 - 130 × 2 = -110.
        assertEquals(Math.round(150 - (150f - left) * 2), viewer.imageParams().leftMargin)
        // Pinching it below 10 px leaves it as it is
        viewer.touch(MotionEvent.ACTION_MOVE, 149f, 100f, 151f, 100f)
        assertEquals(start.third * 2, viewer.imageParams().width)
        // Both fingers are lifted so the next down starts a new gesture.
        viewer.touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 149f, 100f, 151f, 100f)
        viewer.touch(MotionEvent.ACTION_UP, 149f, 100f)

        // Moving 2 px and 1 px is still a tap, so it toggles fullscreen instead of dragging.
        viewer.touch(MotionEvent.ACTION_DOWN, 10f, 300f)
        viewer.touch(MotionEvent.ACTION_UP, 12f, 301f)
        assertTrue(viewer.isImageFullScreen)
        // In fullscreen the overlay items are hidden.
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.items_insets_wrapper).visibility)
        viewer.touch(MotionEvent.ACTION_DOWN, 10f, 300f)
        viewer.touch(MotionEvent.ACTION_UP, 10f, 300f)
        assertFalse(viewer.isImageFullScreen)

        // Fit undoes both the drag and the pinch.
        viewer.findViewById<View>(R.id.fit_center).performClick()
        viewer.assertFitted()
    }

    @Test
    fun keepsPositionScaleFullscreenAndInfoAcrossRotationAndThemeRecreation() {
        // A controller is kept so the system recreation can be simulated with recreate().
        val controller = Screens.start(ImageViewerActivity::class.java, Screens.viewerIntent(png))
        var viewer = controller.get()
        viewer.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        viewer.touch(MotionEvent.ACTION_MOVE, 70f, 90f)
        viewer.touch(MotionEvent.ACTION_UP, 70f, 90f)
        // The info panel is turned on and fullscreen is entered, so there is more than position to
        // keep.
        viewer.findViewById<View>(R.id.switch_info).performClick()
        viewer.touch(MotionEvent.ACTION_DOWN, 10f, 300f)
        viewer.touch(MotionEvent.ACTION_UP, 10f, 300f)
        val expected = viewer.imageParams().let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }
        val scale = viewer.currentScale

        // Rotation: the system saves the state and makes a new instance
        viewer = Screens.waitForLoad(controller.recreate().get())
        // Theme: the viewer recreates itself
        viewer.findViewById<View>(R.id.switch_theme).performClick()
        // The theme switch finishes this instance and starts a new one, taken up here.
        viewer = Screens.next(viewer, ImageViewerActivity::class.java).get()

        // Position, size and scale come through both recreations unchanged.
        assertEquals(expected, viewer.imageParams().let { listOf(it.leftMargin, it.topMargin, it.width, it.height) })
        assertEquals(scale, viewer.currentScale)
        assertTrue(viewer.isImageFullScreen)
        assertTrue(viewer.infoShown)
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.bottom_items).visibility)
    }

    @Test
    fun infoButtonShowsAndHidesTheInfoAndTheNameToastsWhole() {
        val viewer = Screens.openViewer(png)
        val info = viewer.findViewById<View>(R.id.bottom_items)
        assertEquals(View.GONE, info.visibility)
        viewer.findViewById<View>(R.id.switch_info).performClick()
        // A second of looper time passes so that the show or hide completes before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, info.visibility)
        viewer.findViewById<View>(R.id.switch_info).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, info.visibility)

        // The name field may be cut short on screen; the toast shows it in full.
        viewer.findViewById<View>(R.id.file_name).performClick()
        assertEquals("red_4x3.png", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun themeButtonRecreatesTheViewerInTheOtherTheme() {
        // Starting from LIGHT makes the switch go to DARK first and then back.
        ThemeManager.setTheme(RuntimeEnvironment.getApplication(), ThemeManager.Theme.LIGHT)
        var viewer = Screens.openViewer(png)
        val light = Screens.surfaceColour(viewer)
        viewer.findViewById<View>(R.id.switch_theme).performClick()
        // The viewer is in front, so recreate() is not deferred and finishes it at once.
        assertTrue(viewer.isFinishing)
        viewer = Screens.next(viewer, ImageViewerActivity::class.java).get()
        assertTrue(ThemeManager.isDarkTheme(viewer))
        val dark = Screens.surfaceColour(viewer)
        // The two themes must paint different surface colours.
        assertFalse(light == dark)
        viewer.findViewById<View>(R.id.switch_theme).performClick()
        viewer = Screens.next(viewer, ImageViewerActivity::class.java).get()
        assertEquals(light, Screens.surfaceColour(viewer))
    }

    @Test
    fun settingsOpenFromLongPressInPortraitAndTheirButtonInLandscape() {
        val portrait = Screens.openViewer(png)
        // In portrait the settings button is hidden, so a long press on the theme button is the
        // way in.
        assertEquals(View.GONE, portrait.findViewById<View>(R.id.settings_landscape).visibility)
        portrait.findViewById<View>(R.id.switch_theme).performLongClick()
        Screens.next(portrait, MainActivity::class.java)

        // Viewers opened after this point use landscape resources, where the settings button is
        // visible.
        RuntimeEnvironment.setQualifiers("+land")
        val landscape = Screens.openViewer(png)
        landscape.findViewById<View>(R.id.settings_landscape).performClick()
        Screens.next(landscape, MainActivity::class.java)
    }

    @Test
    fun antialiasingAndHardwareAccelerationChoicesReachTheViewer() {
        val preferences = AppPreferences.getPreferences(RuntimeEnvironment.getApplication())
        val accelerated = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        // commit() writes synchronously, so the viewer opened next reads these values.
        preferences.edit().putBoolean("antialiasing_enabled", true).putBoolean("hardware_acceleration_enabled", false).commit()
        var viewer = Screens.openViewer(png)
        assertTrue(viewer.findViewById<ImageView>(R.id.image).drawable.isFilterBitmap)
        // With hardware acceleration off, the window lacks the flag; with it on, the flag is set.
        assertEquals(0, viewer.window.attributes.flags and accelerated)

        preferences.edit().putBoolean("antialiasing_enabled", false).putBoolean("hardware_acceleration_enabled", true).commit()
        viewer = Screens.openViewer(png)
        assertFalse(viewer.findViewById<ImageView>(R.id.image).drawable.isFilterBitmap)
        assertEquals(accelerated, viewer.window.attributes.flags and accelerated)
    }
}
