package andrey.skobtsov.pixelimageviewer

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.util.TypedValue
import android.view.View
import andrey.skobtsov.pixelimageviewer.paid.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.FileManagerProvider
import java.io.File

/** Starts the app's screens the way Android starts them, for Launch and the tests. */
object Screens {
    /** What the file manager sends for "open with": ACTION_VIEW with the file's content: Uri. */
    fun viewerIntent(file: File?): Intent =
        Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .setData(file?.let { FileManagerProvider.uriFor(it) })

    private val opened = mutableListOf<ActivityController<*>>()

    /** Starts the screen and runs it to the front; [closeAll] ends it after the test. */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(type, intent).setup()
        opened.add(controller)
        waitForLoad(controller.get())
        return controller
    }

    fun openViewer(file: File?): ImageViewerActivity = start(ImageViewerActivity::class.java, viewerIntent(file)).get()

    /** Destroys the screens that a test left, so that none of them hears a later test's theme. */
    fun closeAll() {
        opened.filter { !it.get().isDestroyed }.forEach { it.destroy() }
        opened.clear()
    }

    /** Runs the main looper until the viewer's load has ended (its spinner is hidden). */
    fun <T : Activity> waitForLoad(activity: T): T {
        val progress = activity.findViewById<View>(R.id.loading_progress)
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (progress == null || progress.visibility == View.GONE || System.currentTimeMillis() > end) return activity
            Thread.sleep(5)
        }
    }

    /** Starts the screen that [from] started last, as Android would, and runs it to the front. */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started $intent" }
        return start(type, intent)
    }

    /** The viewer theme's panel colour, which tells the light theme from the dark one. */
    fun surfaceColour(activity: Activity): Int {
        val value = TypedValue()
        activity.theme.resolveAttribute(R.attr.colorSemiTransparentSurface, value, true)
        return value.data
    }

    /** Installs an app that handles [action] for Uris of [scheme], such as a mail app or a browser. */
    fun installApp(activity: Activity, action: String, scheme: String) {
        val app = ComponentName("$scheme.example", "$scheme.example.App")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        shadowOf(activity.packageManager).addIntentFilterForActivity(app, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    fun resource(name: String): File = File(Screens::class.java.getResource("/$name")!!.toURI())
}
