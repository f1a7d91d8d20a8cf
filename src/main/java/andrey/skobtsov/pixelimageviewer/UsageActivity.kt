/*
 * Shows a six-step usage guide, one inflated layout at a time, with Previous and Next buttons
 * moving through it and a title showing the position. onCreate lays the window out edge to edge
 * and turns system insets into margins and padding on the top menu panel and bottom controls. It
 * then wires the buttons and shows step 0 before restoring any saved step. currentStep and
 * stepView are the only state, and only showStep changes them; saveState writes currentStep under
 * the key that onCreate reads back.
 */
package andrey.skobtsov.pixelimageviewer

import andrey.skobtsov.pixelimageviewer.paid.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import unnamed.BaseActivity
import unnamed.WindowInsetsUtils

class UsageActivity : BaseActivity() {

    private var stepView: View? = null
    /**
     * Starts at 0 with stepView null, a pair that showStep treats as nothing shown yet.
     */
    private var currentStep: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.MainTheme)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        setContentView(R.layout.activity_usage)
        WindowInsetsUtils.setOnApplyInsets(window.decorView) { _, insets ->
            // A side inset wider than the cutout becomes the menu panel's margin,
            // otherwise the cutout width becomes its padding.
            val left: Int
            val right: Int
            val leftPadding: Int
            val rightPadding: Int
            val cutout = insets.cutout
            // Without a cutout, both side insets go entirely to margins and the panel gets no side
            // padding.
            if (cutout == null) {
                left = insets.left
                right = insets.right
                leftPadding = 0
                rightPadding = 0
            } else {
                // With insets.left 48 and cutout.left 48 the test fails, giving margin 0 and
                // padding 48; with insets.left 64 and cutout.left 48 it gives margin 64 and
                // padding 0.
                if (insets.left > cutout.left) {
                    left = insets.left
                    leftPadding = 0
                } else {
                    left = 0
                    leftPadding = cutout.left
                }
                if (insets.right > cutout.right) {
                    right = insets.right
                    rightPadding = 0
                } else {
                    right = 0
                    rightPadding = cutout.right
                }
            }
            val menuPanel = findViewById<LinearLayout>(R.id.menu_panel)
            val menuPanelLayoutParams = menuPanel.layoutParams as ViewGroup.MarginLayoutParams
            menuPanelLayoutParams.leftMargin = left
            // The top margin is always the full top inset, whatever the cutout.
            menuPanelLayoutParams.topMargin = insets.top
            menuPanelLayoutParams.rightMargin = right
            menuPanel.layoutParams = menuPanelLayoutParams
            // Only the side padding is replaced; the panel's existing top and bottom padding are
            // kept.
            menuPanel.setPadding(
                /* left = */ leftPadding,
                /* top = */ menuPanel.paddingTop,
                /* right = */ rightPadding,
                /* bottom = */ menuPanel.paddingBottom
            )
            val controlsWrapper = findViewById<LinearLayout>(R.id.controls_wrapper)
            val controlsWrapperLayoutParams =
                controlsWrapper.layoutParams as ViewGroup.MarginLayoutParams
            // The controls take the full side and bottom insets as margins, ignoring the cutout.
            controlsWrapperLayoutParams.leftMargin = insets.left
            controlsWrapperLayoutParams.rightMargin = insets.right
            controlsWrapperLayoutParams.bottomMargin = insets.bottom
            controlsWrapper.layoutParams = controlsWrapperLayoutParams
            insets.consumeCutout().consumeInsets()
        }
        findViewById<ImageView>(R.id.go_back).setOnClickListener(::onGoBackClicked)
        findViewById<ImageView>(R.id.switch_theme).setOnClickListener(::onSwitchThemeClicked)
        findViewById<Button>(R.id.previous_step).setOnClickListener(::onPreviousClicked)
        findViewById<Button>(R.id.next_step).setOnClickListener(::onNextClicked)
        // Step 0 is shown first so a view always exists; a restored step then replaces it, while
        // an out-of-range saved value is ignored and step 0 stays.
        showStep(0)
        (savedInstanceState ?: getRestoredState())?.let { state ->
            showStep(state.getInt("current_step", 0))
        }
    }

    override fun onPause() {
        super.onPause()
        if (isRecreating) {
            return
        }
        // Plays the fast slide-out exit animation unless isRecreating is set.
        overridePendingTransition(0, R.anim.slide_out_right_fast)
    }

    /**
     * The key must match the one read in onCreate, or the restore falls back to step 0.
     */
    override fun saveState(outState: Bundle) {
        outState.putInt("current_step", currentStep)
    }

    private fun onGoBackClicked(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onSwitchThemeClicked(view: View) {
        switchTheme()
    }

    private fun onPreviousClicked(view: View) {
        showStep(currentStep - 1)
    }

    private fun onNextClicked(view: View) {
        showStep(currentStep + 1)
    }

    private fun showStep(step: Int) {
        // Out-of-range requests return silently, so Previous at step 0 or Next at step 5 does
        // nothing.
        if (step < 0 || step >= 6) return
        // A repeat of the shown step is skipped only once a view exists; the first call, with
        // currentStep 0 and a null stepView, still inflates.
        if (step == currentStep && stepView != null) {
            return
        }
        val stepLayoutId =
            when (step) {
                0 -> R.layout.usage_step_1
                1 -> R.layout.usage_step_2
                2 -> R.layout.usage_step_3
                3 -> R.layout.usage_step_4
                4 -> R.layout.usage_step_5
                5 -> R.layout.usage_step_6
                else -> throw IllegalArgumentException("Unknown step: $step")
            }
        // The old view is removed before the new one is added, so the container holds a single
        // step.
        stepView?.let { view ->
            findViewById<FrameLayout>(R.id.steps_container).removeView(view)
        }
        // Inflating against the container without attaching gives the view its layout params, and
        // addView then attaches it once.
        stepView = LayoutInflater.from(this)
            .inflate(stepLayoutId, findViewById<FrameLayout>(R.id.steps_container), false)
            .also { findViewById<FrameLayout>(R.id.steps_container).addView(it) }
        // Shows a 1-based position: step 2 passes 3 and 6 to the string.
        findViewById<TextView>(R.id.title_center).text = getString(R.string.step, step + 1, 6)
        // Disables each button at its end of the range.
        findViewById<Button>(R.id.previous_step).isEnabled = step > 0
        findViewById<Button>(R.id.next_step).isEnabled = step < 5
        // currentStep is updated only after the view and controls have been switched.
        currentStep = step
    }
}
