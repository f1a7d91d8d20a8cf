/*
 * Robolectric tests of the settings screen, MainActivity. They check that each choice dialog shows
 * the stored choice and saves the new one. They check that only a dialog left open comes back
 * after recreation. A language change must redraw the settings at once and reach a viewer below
 * when it returns. The mail button either starts a chooser or toasts. A theme change made above a
 * viewer is applied only when the viewer comes back to the front.
 */
package andrey.skobtsov.pixelimageviewer

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import andrey.skobtsov.pixelimageviewer.paid.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AppPreferences
import unnamed.ThemeManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val preferences = AppPreferences.getPreferences(RuntimeEnvironment.getApplication())
    private val png = Screens.resource("red_4x3.png")

    @After
    fun closeScreens() = Screens.closeAll()

    /**
     * Idling the main looper lets the dialog show before the latest one is fetched.
     */
    private fun openDialog(settings: MainActivity, button: Int): AlertDialog {
        settings.findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun choose(dialog: AlertDialog, item: Int) {
        shadowOf(dialog).clickOnItem(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachDialogShowsTheSavedChoiceSavesTheNewOneAndCloses() {
        // With these values, antialiasing true is item 1 and hardware acceleration false is item
        // 0, matching the which == 1 rule in the listeners.
        preferences.edit().putInt("size_format", 1).putBoolean("antialiasing_enabled", true)
            .putBoolean("hardware_acceleration_enabled", false).putInt("language", 0).commit()
        val settings = Screens.start(MainActivity::class.java).get()
        // Each triple holds the button, the item index expected to be checked and the index then
        // chosen. For language, the same index 0 is chosen again.
        for ((button, saved, chosen) in listOf(Triple(R.id.switch_size_units, 1, 2),
                Triple(R.id.switch_antialiasing, 1, 0), Triple(R.id.switch_hardware_acceleration, 0, 1),
                Triple(R.id.switch_language, 0, 0))) {
            val dialog = openDialog(settings, button)
            assertEquals(saved, dialog.listView.checkedItemPosition)
            choose(dialog, chosen)
            assertFalse(dialog.isShowing)
        }
        assertEquals(2, preferences.getInt("size_format", -1))
        assertFalse(preferences.getBoolean("antialiasing_enabled", true))
        assertTrue(preferences.getBoolean("hardware_acceleration_enabled", false))
        assertEquals(0, AppPreferences.getLanguage(settings))
    }

    @Test
    fun anOpenDialogReopensAfterRecreationAChosenOrCancelledOneDoesNot() {
        val controller: ActivityController<MainActivity> = Screens.start(MainActivity::class.java)
        val open = openDialog(controller.get(), R.id.switch_hardware_acceleration)
        // Simulates the system recreating the screen, for example on rotation.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val reopened = ShadowAlertDialog.getLatestAlertDialog()
        // A new dialog instance, with the same title, stands in for the old one.
        assertFalse(open === reopened)
        assertTrue(reopened.isShowing)
        assertEquals(controller.get().getString(R.string.hardware_acceleration), shadowOf(reopened).title)

        // Cancelling resets activeDialog, so after the next recreation the latest dialog is still
        // the cancelled one and no new dialog has appeared.
        reopened.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reopened === ShadowAlertDialog.getLatestAlertDialog())

        // A choice resets activeDialog too, so this dialog does not reopen either.
        choose(openDialog(controller.get(), R.id.switch_size_units), 1)
        val chosen = ShadowAlertDialog.getLatestAlertDialog()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(chosen === ShadowAlertDialog.getLatestAlertDialog())
    }

    /** Opens the settings from a viewer, which stays below them. */
    private fun settingsAboveViewer(): Pair<ActivityController<ImageViewerActivity>, MainActivity> {
        val viewer = Screens.start(ImageViewerActivity::class.java, Screens.viewerIntent(png))
        viewer.get().findViewById<View>(R.id.switch_theme).performLongClick()
        // Pausing the viewer marks it as not in front, so any recreate() it gets is only deferred.
        viewer.pause().stop()
        return viewer to Screens.next(viewer.get(), MainActivity::class.java).get()
    }

    /** Closes the settings, and the viewer below comes to the front. */
    private fun backToViewer(settings: MainActivity, viewer: ActivityController<ImageViewerActivity>) {
        settings.findViewById<View>(R.id.go_back).performClick()
        assertTrue(settings.isFinishing)
        // onResume runs any recreate that was deferred and compares the language again.
        viewer.restart().resume()
    }

    @Test
    fun secondLanguageShowsSettingsAtOnceAndTheViewerWhenItComesBackInRussian() {
        var (viewer, settings) = settingsAboveViewer()
        val languages = openDialog(settings, R.id.switch_language)
        // The names come from the string resources and are not translated with the screen.
        assertEquals(listOf("English", "Русский"), (0..1).map { languages.listView.adapter.getItem(it).toString() })
        choose(languages, 1)
        // LanguageChoiceListener recreated the settings, so the new instance is in Russian.
        settings = Screens.next(settings, MainActivity::class.java).get()
        assertEquals("Единицы размера", settings.findViewById<Button>(R.id.switch_size_units).text.toString())
        // The chosen dialog reset activeDialog, so the recreated screen shows no new one.
        assertTrue(languages === ShadowAlertDialog.getLatestAlertDialog())

        backToViewer(settings, viewer)
        // The viewer's language no longer matches the stored one, so it recreates itself on
        // resume.
        val russian = Screens.next(viewer.get(), ImageViewerActivity::class.java).get()
        // The size unit comes from the Russian resources.
        assertEquals("${png.length()} Б", russian.findViewById<TextView>(R.id.file_size).text.toString())

        russian.findViewById<View>(R.id.switch_theme).performLongClick()
        settings = Screens.next(russian, MainActivity::class.java).get()
        choose(openDialog(settings, R.id.switch_language), 0)
        settings = Screens.next(settings, MainActivity::class.java).get()
        assertEquals("Size units", settings.findViewById<Button>(R.id.switch_size_units).text.toString())
    }

    @Test
    fun writeEmailOpensAMailChooserOrToastsWithoutAMailApp() {
        val settings = Screens.start(MainActivity::class.java).get()
        settings.findViewById<View>(R.id.write_email).performClick()
        // With no app for the mail intent, the click toasts and starts nothing.
        assertEquals(settings.getString(R.string.no_email_app_found), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(settings).nextStartedActivity)

        // Only after an app for SENDTO with mailto is added does the click start a chooser.
        Screens.installApp(settings, Intent.ACTION_SENDTO, "mailto")
        settings.findViewById<View>(R.id.write_email).performClick()
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mailto = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mailto.action)
        assertEquals("mailto", mailto.data!!.scheme)
        assertTrue(mailto.data.toString().endsWith("?subject=" + settings.getString(R.string.app_name)))
    }

    @Test
    fun themeButtonSwitchesTheViewerBelowWhenItComesBackWithoutJumpingAbove() {
        ThemeManager.setTheme(RuntimeEnvironment.getApplication(), ThemeManager.Theme.LIGHT)
        val (viewer, settings) = settingsAboveViewer()
        val light = Screens.surfaceColour(viewer.get())
        settings.findViewById<View>(R.id.switch_theme).performClick()
        assertTrue(ThemeManager.isDarkTheme(settings))
        // The viewer is behind the settings, so its recreate is deferred: it starts nothing and
        // keeps running.
        assertNull(shadowOf(viewer.get()).nextStartedActivity)
        assertFalse(viewer.get().isFinishing)

        backToViewer(settings, viewer)
        // Back in front, the pending recreate finishes the old viewer and starts one in the dark
        // theme.
        assertTrue(viewer.get().isFinishing)
        val dark = Screens.next(viewer.get(), ImageViewerActivity::class.java).get()
        assertFalse(light == Screens.surfaceColour(dark))
    }
}
