package andrey.skobtsov.pixelimageviewer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import andrey.skobtsov.pixelimageviewer.paid.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start command: plays the other app's part. With -Dimage=FILE it opens the file in the viewer
 * as a file manager's "open with" does; without it, it starts the settings screen as the launcher
 * does. Prints the texts on the screen and any toast, and writes target/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        // An empty or missing -Dimage starts the settings screen.
        val image = System.getProperty("image").orEmpty()
        val activity: Activity = if (image.isEmpty()) {
            Robolectric.buildActivity(MainActivity::class.java).setup().get()
        } else {
            Screens.openViewer(File(image))
        }
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        val decor = activity.window.decorView
        // Uses the decor's laid-out size. ARGB_8888 keeps transparency.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Relative to the directory the test runs in.
        val png = File("target/launch.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${png.absolutePath}")
    }

    /** A table row is printed on one line; the viewer's hidden info panel under its own heading. */
    private fun printTexts(view: View, indent: String = "  ") {
        // The hidden info panel is still printed, one step deeper. Any other hidden view is
        // skipped with its children.
        if (view.id == R.id.bottom_items && view.visibility != View.VISIBLE) {
            println("$indent(info panel, hidden until switch_info:)")
            (view as ViewGroup).children().forEach { printTexts(it, "$indent  ") }
        } else if (view.visibility != View.VISIBLE) {
            return
        } else if (view is TableRow) {
            // Every cell must be a TextView or the cast throws. A name and its value print as
            // "Width: 4".
            println(indent + view.children().map { (it as TextView).text }.joinToString(": "))
        } else if (view is TextView) {
            // Empty texts are left out.
            if (view.text.isNotEmpty()) println(indent + view.text)
        } else if (view is ViewGroup) {
            view.children().forEach { printTexts(it, indent) }
        }
    }

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }
}
