package andrey.skobtsov.pixelimageviewer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import andrey.skobtsov.pixelimageviewer.paid.R
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.ThemeManager

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    @After
    fun closeScreens() = Screens.closeAll()

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.title_center).text.toString()

    private fun licenseText(name: String, link: String) =
        Intent(RuntimeEnvironment.getApplication(), SoftwareLicenseTextActivity::class.java)
            .putExtra("library_name", name).putExtra("library_link", link).putExtra("license_text", "Text of $name")

    @Test
    fun everyScreenStartsAsTheAppStartsIt() {
        assertEquals("Pixel Image Viewer", title(Screens.start(MainActivity::class.java).get()))
        assertEquals("Software licenses", title(Screens.start(SoftwareLicensesActivity::class.java).get()))
        assertEquals("Lib", title(Screens.start(SoftwareLicenseTextActivity::class.java, licenseText("Lib", "https://lib.example")).get()))
        assertEquals("Step 1 of 6", title(Screens.start(UsageActivity::class.java).get()))
        val viewer = Screens.openViewer(Screens.resource("red_4x3.png"))
        assertEquals("red_4x3.png", viewer.findViewById<TextView>(R.id.file_name).text.toString())
    }

    @Test
    fun licensesListEveryEntryWithItsIconAndOpenItsText() {
        val licenses = Screens.start(SoftwareLicensesActivity::class.java).get()
        val list = licenses.findViewById<RecyclerView>(R.id.licenses_list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Kotlin Standard Library", "kotlinx.coroutines", "AndroidX Activity, Core, RecyclerView and AppCompat",
            "MaterialProgressBar", "Glide GIF decoder"), rows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        rows.forEach { assertNotNull(it.findViewById<ImageView>(R.id.icon).drawable) }

        rows[3].performClick()
        val text = Screens.next(licenses, SoftwareLicenseTextActivity::class.java).get()
        assertEquals("MaterialProgressBar", title(text))
        assertTrue(text.findViewById<TextView>(R.id.license_text).text.startsWith("Copyright Zhang Hai."))
    }

    @Test
    fun licenseTitleOpensTheLinkInABrowserOrToastsWithoutOne() {
        val text = Screens.start(SoftwareLicenseTextActivity::class.java, licenseText("Lib", "https://lib.example/license")).get()
        text.findViewById<View>(R.id.title_center).performClick()
        assertEquals(text.getString(R.string.no_browser_found), ShadowToast.getTextOfLatestToast())

        Screens.installApp(text, Intent.ACTION_VIEW, "https")
        text.findViewById<View>(R.id.title_center).performClick()
        val started = shadowOf(text).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://lib.example/license"), started.data)
    }

    @Test
    fun usageGuideWalksSixStepsAndKeepsTheOpenStep() {
        val controller = Screens.start(UsageActivity::class.java)
        val usage = controller.get()
        val previous = usage.findViewById<Button>(R.id.previous_step)
        val next = usage.findViewById<Button>(R.id.next_step)
        assertFalse(previous.isEnabled)
        repeat(5) {
            assertTrue(next.isEnabled)
            next.performClick()
        }
        assertEquals("Step 6 of 6", title(usage))
        assertFalse(next.isEnabled)
        assertTrue(previous.isEnabled)
        previous.performClick()
        assertEquals("Step 5 of 6", title(usage))

        val recreated = controller.recreate().get()
        assertEquals("Step 5 of 6", title(recreated))
        assertEquals(usage.getString(R.string.usage_step_5),
            (recreated.findViewById<FrameLayout>(R.id.steps_container).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun goBackClosesEachScreenWithTheSlideOutAndTheThemeButtonSwitchesTheTheme() {
        val app = RuntimeEnvironment.getApplication()
        for (controller in listOf(Screens.start(MainActivity::class.java), Screens.start(SoftwareLicensesActivity::class.java),
                Screens.start(SoftwareLicenseTextActivity::class.java, licenseText("Lib", "https://lib.example")),
                Screens.start(UsageActivity::class.java))) {
            val screen = controller.get()
            val dark = ThemeManager.isDarkTheme(app)
            screen.findViewById<View>(R.id.switch_theme).performClick()
            assertEquals(!dark, ThemeManager.isDarkTheme(app))

            screen.findViewById<View>(R.id.go_back).performClick()
            assertTrue(screen.isFinishing)
            controller.pause()
            assertEquals(R.anim.slide_out_right_fast, shadowOf(screen).pendingTransitionExitAnimationResourceId)
        }
        val viewer = Screens.openViewer(Screens.resource("red_4x3.png"))
        viewer.findViewById<View>(R.id.go_back).performClick()
        assertTrue(viewer.isFinishing)
    }
}
