/*
 * Builds the settings and information screen, with a top menu panel holding back and theme buttons
 * and a list of buttons below it. Four of those buttons open single-choice dialogs for size units,
 * language, antialiasing and hardware acceleration; the others open an email chooser or two
 * further activities. Each dialog method stores its numeric code in activeDialog and keeps a weak
 * reference to the shown dialog. saveState writes that code, and onCreate reads it back to reopen
 * the same dialog after recreation. The launchingActivity flag is set before starting another
 * activity so that onPause skips the slide-out transition.
 */
package andrey.skobtsov.pixelimageviewer

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import andrey.skobtsov.pixelimageviewer.paid.R
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference
import unnamed.AntialiasingCancelListener
import unnamed.AntialiasingChoiceListener
import unnamed.AppPreferences
import unnamed.BaseActivity
import unnamed.HardwareAccelerationCancelListener
import unnamed.HardwareAccelerationChoiceListener
import unnamed.LanguageCancelListener
import unnamed.LanguageChoiceListener
import unnamed.Languages
import unnamed.SizeUnitsCancelListener
import unnamed.SizeUnitsChoiceListener

class MainActivity : BaseActivity() {

    /**
     * Set to true just before this screen starts another activity, and cleared by the next
     * onPause, so only a pause caused some other way plays the slide-out animation.
     */
    private var launchingActivity = false

    /**
     * Code of the open dialog: 1 size units, 2 language, 3 antialiasing, 4 hardware acceleration,
     * and 0 for none. The show methods only ever set 1 to 4. The field is not private, so the
     * choice and cancel listeners, which receive this activity, can reach it.
     */
    var activeDialog = 0

    /**
     * Holds the last shown dialog; get() returns null once it has been collected, and onDestroy
     * uses it only to dismiss a dialog that is still reachable.
     */
    private var activeDialogRef: WeakReference<AlertDialog?> = WeakReference(null)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.MainTheme)

        // These flags let the content draw under the status and navigation bars, so the insets
        // listener below has to add that space back as margins.
        window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        setContentView(R.layout.activity_main)

        // For each side it applies either the system window inset or the cutout safe inset, never
        // both. If the system inset is larger, it becomes a margin on the menu panel; otherwise
        // the cutout inset becomes padding inside the panel, so the panel background still reaches
        // the edge. Example: system left 0 and cutout left 80 give margin 0 and padding 80; system
        // left 120 and cutout left 80 give margin 120 and padding 0.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
                var insetLeft = 0
                var insetRight = 0
                var cutoutLeft = 0
                var cutoutRight = 0
                val cutout = windowInsetsCompat.getDisplayCutout()
                // With no cutout, the full system insets become margins and both padding values
                // stay 0.
                if (cutout == null) {
                    insetLeft = windowInsetsCompat.getSystemWindowInsetLeft()
                    insetRight = windowInsetsCompat.getSystemWindowInsetRight()
                } else {
                    if (windowInsetsCompat.getSystemWindowInsetLeft() > cutout.getSafeInsetLeft()) {
                        insetLeft = windowInsetsCompat.getSystemWindowInsetLeft()
                    } else {
                        cutoutLeft = cutout.getSafeInsetLeft()
                    }

                    if (windowInsetsCompat.getSystemWindowInsetRight() > cutout.getSafeInsetRight()) {
                        insetRight = windowInsetsCompat.getSystemWindowInsetRight()
                    } else {
                        cutoutRight = cutout.getSafeInsetRight()
                    }
                }

                val menuPanel = findViewById<LinearLayout>(R.id.menu_panel)
                var menuPanelLayoutParams = menuPanel.layoutParams as ViewGroup.MarginLayoutParams
                menuPanelLayoutParams.leftMargin = insetLeft
                menuPanelLayoutParams.topMargin = windowInsetsCompat.getSystemWindowInsetTop()
                menuPanelLayoutParams.rightMargin = insetRight
                menuPanel.layoutParams = menuPanelLayoutParams
                // Top and bottom padding are read back so that only the horizontal padding is
                // replaced.
                menuPanel.setPadding(cutoutLeft, menuPanel.getPaddingTop(), cutoutRight, menuPanel.getPaddingBottom())

                // The items area ignores the cutout split and takes the full system insets as its
                // left, right and bottom margins.
                val itemsLayout = findViewById<FrameLayout>(R.id.items_layout)
                menuPanelLayoutParams = itemsLayout.layoutParams as ViewGroup.MarginLayoutParams
                menuPanelLayoutParams.leftMargin = windowInsetsCompat.getSystemWindowInsetLeft()
                menuPanelLayoutParams.rightMargin = windowInsetsCompat.getSystemWindowInsetRight()
                menuPanelLayoutParams.bottomMargin = windowInsetsCompat.getSystemWindowInsetBottom()
                itemsLayout.layoutParams = menuPanelLayoutParams

                // The returned insets have both the cutout and the system window parts consumed,
                // so later views do not apply them a second time.
                return windowInsetsCompat.consumeDisplayCutout().consumeSystemWindowInsets()
            }
        })

        val titleCenter = findViewById<TextView>(R.id.title_center)
        titleCenter.setText(R.string.app_name)

        val buttonGoBack = findViewById<ImageView>(R.id.go_back)
        // Going through the dispatcher runs registered back callbacks and the default finish,
        // exactly as a hardware back press would.
        buttonGoBack.setOnClickListener { view ->
            onBackPressedDispatcher.onBackPressed()
        }

        val buttonSwitchTheme = findViewById<ImageView>(R.id.switch_theme)
        buttonSwitchTheme.setOnClickListener { view -> switchTheme() }

        val buttonSizeUnits = findViewById<Button>(R.id.switch_size_units)
        buttonSizeUnits.setOnClickListener { view -> showSizeUnitsDialog() }

        val buttonAntialiasing = findViewById<Button>(R.id.switch_antialiasing)
        buttonAntialiasing.setOnClickListener { view -> showAntialiasingDialog() }

        val buttonHardwareAcceleration = findViewById<Button>(R.id.switch_hardware_acceleration)
        buttonHardwareAcceleration.setOnClickListener { view -> showHardwareAccelerationDialog() }

        val buttonLanguage = findViewById<Button>(R.id.switch_language)
        buttonLanguage.setOnClickListener { view -> showLanguageDialog() }

        val buttonWriteEmail = findViewById<Button>(R.id.write_email)
        // The subject is the app name. The chooser starts only if some activity resolves the
        // SENDTO intent; otherwise a toast is shown and launchingActivity stays false.
        buttonWriteEmail.setOnClickListener { v ->
            val writeEmail = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:feedback@mail.example?subject=" + getString(R.string.app_name)))
            if (writeEmail.resolveActivity(v.context.packageManager) != null) {
                launchingActivity = true
                startActivity(Intent.createChooser(writeEmail, this.getString(R.string.write_email)))
            } else {
                Toast.makeText(this, R.string.no_email_app_found, Toast.LENGTH_LONG).show()
            }
        }

        val buttonSoftwareLicenses = findViewById<Button>(R.id.software_licenses)
        buttonSoftwareLicenses.setOnClickListener { view ->
            launchingActivity = true
            startActivity(Intent(this@MainActivity, SoftwareLicensesActivity::class.java))
            // The new screen slides in from the right while this one keeps the ignore animation;
            // the launchingActivity flag set above stops onPause from replacing this with the
            // slide-out.
            overridePendingTransition(R.anim.slide_in_right, R.anim.ignore)
        }

        val buttonUsage = findViewById<Button>(R.id.usage)
        buttonUsage.setOnClickListener { view ->
            launchingActivity = true
            startActivity(Intent(this@MainActivity, UsageActivity::class.java))
            overridePendingTransition(R.anim.slide_in_right, R.anim.ignore)
        }

        // A saved bundle takes priority; otherwise state is taken from getRestoredState(). Any code
        // outside 1..4, including the default 0, reopens no dialog.
        val state: Bundle? = savedInstanceState ?: getRestoredState()

        if (state != null) {
            // Each show method sets activeDialog again, so the code survives any number of
            // recreations.
            when (state.getInt("active_dialog", 0)) {
                1 -> showSizeUnitsDialog()
                2 -> showLanguageDialog()
                3 -> showAntialiasingDialog()
                4 -> showHardwareAccelerationDialog()
            }
        }
    }

    /**
     * Writes only the dialog code, under the same key that onCreate reads. A dialog is reopened
     * after recreation unless activeDialog was set back to 0 first.
     */
    public override fun saveState(outState: Bundle) {
        outState.putInt("active_dialog", activeDialog)
    }

    public override fun onPause() {
        super.onPause()

        // During recreation, no transition is overridden and launchingActivity is left unchanged
        // for the next real pause.
        if (isRecreating) {
            return
        }

        // Анимацию закрытия не показываем, если сами запустили другую Activity
        if (launchingActivity) {
            launchingActivity = false
        } else {
            overridePendingTransition(0, R.anim.slide_out_right_fast)
        }
    }

    public override fun onDestroy() {
        // Dismissing here stops the dialog window from outliving the activity. The local name
        // shadows the field, which is left unchanged.
        val activeDialog = activeDialogRef.get()
        activeDialog?.dismiss()

        super.onDestroy()
    }

    private fun showSizeUnitsDialog() {
        activeDialog = 1
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.size_units)
        val sizeUnitsStrings = arrayOfNulls<String>(3)
        sizeUnitsStrings[0] = getString(R.string.size_units_binary)
        sizeUnitsStrings[1] = getString(R.string.size_units_decimal)
        sizeUnitsStrings[2] = getString(R.string.size_units_mixed)
        // A stored format of 0, 1 or 2 selects the item at the same index; any other stored value
        // leaves item 0 (binary) checked.
        val sizeFormat = AppPreferences.getPreferences(this).getInt("size_format", 0)
        var checkedItem = 0
        when (sizeFormat) {
            0 -> checkedItem = 0
            1 -> checkedItem = 1
            2 -> checkedItem = 2
        }
        // The listener receives the clicked index, so the order of the three strings fixes which
        // index stands for which unit.
        builder.setSingleChoiceItems(sizeUnitsStrings, checkedItem, SizeUnitsChoiceListener(this))
        builder.setOnCancelListener(SizeUnitsCancelListener(this))
        // show() both displays the dialog and returns it, replacing the reference to any earlier
        // dialog.
        activeDialogRef = WeakReference(builder.show())
    }

    private fun showHardwareAccelerationDialog() {
        activeDialog = 4
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.hardware_acceleration)
        val hardwareAccelerationStrings = arrayOfNulls<String>(2)
        hardwareAccelerationStrings[0] = getString(R.string.hardware_acceleration_disabled)
        hardwareAccelerationStrings[1] = getString(R.string.hardware_acceleration_enabled)
        // When nothing has been saved yet, this defaults to enabled, so item 1 is checked on first
        // run.
        val hardwareAccelerationEnabled = AppPreferences.getPreferences(this).getBoolean("hardware_acceleration_enabled", true)
        val checkedItem = if (hardwareAccelerationEnabled) {
            1
        } else {
            0
        }
        builder.setSingleChoiceItems(hardwareAccelerationStrings, checkedItem, HardwareAccelerationChoiceListener(this))
        builder.setOnCancelListener(HardwareAccelerationCancelListener(this))
        activeDialogRef = WeakReference(builder.show())
    }

    private fun showAntialiasingDialog() {
        activeDialog = 3
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.antialiasing)
        val antialiasingStrings = arrayOfNulls<String>(2)
        antialiasingStrings[0] = getString(R.string.antialiasing_disabled)
        antialiasingStrings[1] = getString(R.string.antialiasing_enabled)
        // When nothing has been saved yet, this defaults to disabled, so item 0 is checked on
        // first run.
        val antialiasingEnabled = AppPreferences.getPreferences(this).getBoolean("antialiasing_enabled", false)
        val checkedItem = if (antialiasingEnabled) {
            1
        } else {
            0
        }
        builder.setSingleChoiceItems(antialiasingStrings, checkedItem, AntialiasingChoiceListener(this))
        builder.setOnCancelListener(AntialiasingCancelListener(this))
        activeDialogRef = WeakReference(builder.show())
    }

    private fun showLanguageDialog() {
        activeDialog = 2
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.language)
        val languagesStrings = arrayOfNulls<String>(2)
        // The item order follows the indices passed to Languages.getName, 0 and then 1.
        languagesStrings[0] = Languages.getName(this, 0)
        languagesStrings[1] = Languages.getName(this, 1)
        val savedLanguage = AppPreferences.getLanguage(this)
        // Only a saved language of 1 checks the second item; 0 or any other value checks the
        // first.
        val checkedItem = if (savedLanguage == 1) {
            1
        } else {
            0
        }
        builder.setSingleChoiceItems(languagesStrings, checkedItem, LanguageChoiceListener(this))
        builder.setOnCancelListener(LanguageCancelListener(this))
        activeDialogRef = WeakReference(builder.show())
    }
}
