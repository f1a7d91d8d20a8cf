/*
 * Shows the license text of one library, taking the library name, license text and link from
 * extras on the launching intent. Tapping the title opens the link in a browser. Insets are split
 * into margins and cutout space using the same rule as the main screen. A launchingActivity flag
 * tells onPause whether to play the slide-out. saveState is empty because every value is read from
 * the intent again on recreation.
 */
package andrey.skobtsov.pixelimageviewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import andrey.skobtsov.pixelimageviewer.paid.R
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import unnamed.BaseActivity

class SoftwareLicenseTextActivity : BaseActivity() {

    /**
     * Set only when the browser is started, and cleared by the next onPause, so that launch does
     * not trigger the slide-out transition.
     */
    private var launchingActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.MainTheme)

        window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        setContentView(R.layout.activity_software_license_text)

        ViewCompat.setOnApplyWindowInsetsListener(window.decorView, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(view: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
                var insetLeft = 0
                var insetRight = 0
                var cutoutLeft = 0
                var cutoutRight = 0
                val cutout = windowInsetsCompat.getDisplayCutout()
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

                // Each side gets either the system inset as a margin or the cutout inset as
                // padding, whichever is larger. Example: system right 0 and cutout right 60 give
                // padding 60.
                val menuPanel = findViewById<LinearLayout>(R.id.menu_panel)
                var menuPanelLayoutParams = menuPanel.layoutParams as ViewGroup.MarginLayoutParams
                menuPanelLayoutParams.leftMargin = insetLeft
                menuPanelLayoutParams.topMargin = windowInsetsCompat.getSystemWindowInsetTop()
                menuPanelLayoutParams.rightMargin = insetRight
                menuPanel.layoutParams = menuPanelLayoutParams
                menuPanel.setPadding(cutoutLeft, menuPanel.getPaddingTop(), cutoutRight, menuPanel.getPaddingBottom())

                // The scroll container takes only the chosen system margins, while the cutout
                // share becomes margins on the text inside it. The scroll area can therefore reach
                // the cutout edge while the text stays clear. Example: cutout left 80 and system
                // left 0 give container margin 0 and text margin 80.
                val licenseTextContainer = findViewById<ScrollView>(R.id.license_text_container)
                menuPanelLayoutParams = licenseTextContainer.layoutParams as ViewGroup.MarginLayoutParams
                menuPanelLayoutParams.leftMargin = insetLeft
                menuPanelLayoutParams.rightMargin = insetRight
                menuPanelLayoutParams.bottomMargin = windowInsetsCompat.getSystemWindowInsetBottom()
                licenseTextContainer.layoutParams = menuPanelLayoutParams

                val licenseText = findViewById<TextView>(R.id.license_text)
                val licenseTextLayoutParams = licenseText.layoutParams as ViewGroup.MarginLayoutParams
                licenseTextLayoutParams.leftMargin = cutoutLeft
                licenseTextLayoutParams.rightMargin = cutoutRight
                licenseText.layoutParams = licenseTextLayoutParams

                return windowInsetsCompat.consumeDisplayCutout().consumeSystemWindowInsets()
            }
        })

        val titleCenter = findViewById<TextView>(R.id.title_center)
        titleCenter.setOnClickListener { view ->
            val launchBrowser = Intent(Intent.ACTION_VIEW).setData(Uri.parse(intent.getStringExtra("library_link")!!))
            // If no app resolves the view intent, launchingActivity stays false and only a toast
            // is shown.
            if (launchBrowser.resolveActivity(packageManager) != null) {
                launchingActivity = true
                startActivity(launchBrowser)
                overridePendingTransition(R.anim.slide_in_right, R.anim.ignore)
            } else {
                Toast.makeText(this, R.string.no_browser_found, Toast.LENGTH_LONG).show()
            }
        }

        val buttonGoBack = findViewById<ImageView>(R.id.go_back)
        buttonGoBack.setOnClickListener { view ->
            onBackPressedDispatcher.onBackPressed()
        }

        val buttonSwitchTheme = findViewById<ImageView>(R.id.switch_theme)
        buttonSwitchTheme.setOnClickListener { view -> switchTheme() }

        // The library_name and license_text extras must also be present; a missing one throws here
        // while the screen is being created.
        val libraryName = intent.getStringExtra("library_name")!!
        val licenseText = intent.getStringExtra("license_text")!!
        titleCenter.text = libraryName
        findViewById<TextView>(R.id.license_text).text = licenseText
    }

    public override fun onPause() {
        super.onPause()

        if (isRecreating) {
            return
        }

        // Анимацию закрытия не показываем, если сами запустили другую Activity
        if (launchingActivity) {
            launchingActivity = false
        } else {
            // A pause not caused by the browser launch slides this screen out to the right, with
            // no enter animation for the screen underneath.
            overridePendingTransition(0, R.anim.slide_out_right_fast)
        }
    }

    // Сохранять нечего
    public override fun saveState(outState: Bundle) {
    }
}
