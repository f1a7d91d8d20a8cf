/*
 * Shows the image named by the launching intent's data URI full screen, and lets the user pan and
 * pinch-zoom it by rewriting the image view's layout size and margins. Loading is gated: the
 * insets listener and a one-shot layout listener each set a flag and call loadImageIfReady, which
 * starts the load exactly once. GestureTouchListener turns raw touch events into incremental move,
 * scale and finish callbacks, and a short single tap becomes a click that toggles fullscreen. The
 * file name and size come from a content resolver query. View state is written as a Parcelable
 * State in saveState, and scale, fullscreen and info visibility are reapplied in onCreate.
 */
package andrey.skobtsov.pixelimageviewer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.res.Configuration
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.provider.OpenableColumns
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import andrey.skobtsov.pixelimageviewer.paid.R
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import unnamed.AppPreferences
import unnamed.BaseActivity
import unnamed.SizeFormatter
import unnamed.ThemeManager
import unnamed.UriHolder
import unnamed.loadImage
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class ImageViewerActivity : BaseActivity() {
    /**
     * The image load in loadImageIfReady is launched in this context on the main dispatcher.
     * onDestroy cancels its Job, which cancels that coroutine along with the activity.
     */
    val coroutineContext: CoroutineContext = Dispatchers.Main + Job()
    /**
     * These start at zero, and fitImageToScreen treats zero as "nothing loaded". The scaling code
     * derives the displayed size as these values times currentScale.
     */
    var imageWidth = 0
    var imageHeight = 0
    /**
     * Ratio of displayed size to imageWidth/imageHeight. It is updated by pinch scaling and
     * fit-to-screen, and persisted in State.
     */
    var currentScale = 1f
    /**
     * Read once in onCreate. When false, onTouchFinished forces a redraw of the image container
     * after each gesture.
     */
    var hardwareAccelerated = false
    /**
     * Derived from the decor view flags rather than stored. In this file only setFullscreen(true,
     * ...) sets SYSTEM_UI_FLAG_FULLSCREEN, so this value cannot drift out of sync with the screen.
     */
    val isImageFullScreen: Boolean
        get() = window.decorView
                .systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0

    /**
     * Registered at the end of onCreate and removed in onDestroy, so it never outlives the
     * activity.
     */
    val themeChangeListener = object : ThemeManager.Listener {
        override fun onThemeChanged(theme: ThemeManager.Theme) {
            // Themes with ordinals 1..4 require recreating the activity
            when (theme.ordinal) {
                1, 2, 3, 4 -> recreate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the layout inflates with the dark or light
        // style.
        setTheme(if (ThemeManager.isDarkTheme(this))
            R.style.ImageViewerTheme_Dark
        else
            R.style.ImageViewerTheme_Light)
        // Layout-only flags let content draw under the status and navigation bars. The insets
        // listener below then pushes the controls back inside the visible area.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        // Defaults to true when the preference has never been stored.
        hardwareAccelerated = AppPreferences.getPreferences(this).getBoolean("hardware_acceleration_enabled", true)
        if (hardwareAccelerated) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
        setContentView(R.layout.activity_image_viewer)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            // Top items get margins for system windows and paddings for the display cutout
            val displayCutout = insets.displayCutout
            var itemsMarginLeft = 0
            var itemsMarginRight = 0
            var itemsPaddingLeft = 0
            var itemsPaddingRight = 0
            // Without a cutout, all horizontal system insets become margins.
            if (displayCutout == null) {
                itemsMarginLeft = insets.systemWindowInsetLeft
                itemsMarginRight = insets.systemWindowInsetRight
            } else {
                // On each side the larger inset wins. For example, a system inset of 0 and a
                // cutout safe inset of 80 gives padding 80 and margin 0. A system inset of 120
                // against a cutout inset of 80 gives margin 120 and padding 0.
                if (insets.systemWindowInsetLeft > displayCutout.safeInsetLeft) {
                    itemsMarginLeft = insets.systemWindowInsetLeft
                } else {
                    itemsPaddingLeft = displayCutout.safeInsetLeft
                }
                if (insets.systemWindowInsetRight > displayCutout.safeInsetRight) {
                    itemsMarginRight = insets.systemWindowInsetRight
                } else {
                    itemsPaddingRight = displayCutout.safeInsetRight
                }
            }
            // Update left, top and right margins of the settings block to move it inside the screen bounds
            val topItemsMargins: ViewGroup.MarginLayoutParams =
                findViewCached<FrameLayout>(R.id.items_insets_wrapper).getLayoutParams() as ViewGroup.MarginLayoutParams
            topItemsMargins.leftMargin = itemsMarginLeft
            topItemsMargins.topMargin = insets.systemWindowInsetTop
            topItemsMargins.rightMargin = itemsMarginRight
            findViewCached<FrameLayout>(R.id.items_insets_wrapper).setLayoutParams(topItemsMargins)
            val topItems = findViewCached<FrameLayout>(R.id.items_insets_wrapper)
            topItems.setPadding(itemsPaddingLeft, topItems.getPaddingTop(), itemsPaddingRight, topItems.getPaddingBottom())
            // The bottom block takes the full system insets on the left, right and bottom and
            // ignores the cutout split used above.
            val bottomItemsMargins: ViewGroup.MarginLayoutParams =
                findViewCached<FrameLayout>(R.id.bottom_items).getLayoutParams() as ViewGroup.MarginLayoutParams
            bottomItemsMargins.leftMargin = insets.systemWindowInsetLeft
            bottomItemsMargins.rightMargin = insets.systemWindowInsetRight
            bottomItemsMargins.bottomMargin = insets.systemWindowInsetBottom
            findViewCached<FrameLayout>(R.id.bottom_items).setLayoutParams(bottomItemsMargins)
            lastInsets = insets
            insetsApplied = true
            // Whichever arrives second, the insets or the first layout, actually triggers the
            // load.
            loadImageIfReady()
            // The insets are returned with system window and cutout insets consumed, so child
            // views do not apply them a second time.
            insets.consumeSystemWindowInsets().consumeDisplayCutout()
        }
        // Pan and pinch deltas computed by the listener are routed to onImageMoved and
        // onImageScaled, and the end of a gesture goes to onTouchFinished.
        val gestureTouchListener = GestureTouchListener(
            ::onImageMoved,
            ::onImageScaled,
            ::onTouchFinished
        )
        findViewCached<FrameLayout>(R.id.image_container).setOnTouchListener(gestureTouchListener)
        // GestureTouchListener returns true for every event, so this listener runs only through
        // its explicit performClick on a short tap.
        findViewCached<FrameLayout>(R.id.image_container).setOnClickListener(::onImageClicked)
        findViewCached<ImageView>(R.id.go_back).setOnClickListener(::onGoBackClicked)
        findViewCached<ImageView>(R.id.fit_center).setOnClickListener(::onFitCenterClicked)
        findViewCached<ImageView>(R.id.switch_theme).setOnClickListener(::onSwitchThemeClicked)
        // The listener removes itself after the first layout
        findViewCached<FrameLayout>(R.id.image_container).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                layoutReady = true
                loadImageIfReady()
            }
        })
        // In landscape a dedicated settings button opens MainActivity. In portrait the same screen
        // is reached by long-pressing the theme switch instead.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewCached<ImageView>(R.id.settings_landscape).setVisibility(View.VISIBLE)
            findViewCached<ImageView>(R.id.settings_portrait).setVisibility(View.GONE)
            findViewCached<ImageView>(R.id.settings_landscape).setOnClickListener(::onSettingsLandscapeClicked)
        } else {
            findViewCached<ImageView>(R.id.settings_landscape).setVisibility(View.GONE)
            findViewCached<ImageView>(R.id.settings_portrait).setVisibility(View.VISIBLE)
            findViewCached<ImageView>(R.id.switch_theme).setOnLongClickListener(::onSwitchThemeLongClicked)
        }
        findViewCached<ImageView>(R.id.switch_info).setOnClickListener(::onSwitchInfoClicked)
        findViewCached<TextView>(R.id.file_name).setOnClickListener(::onFileNameClicked)
        // The name is cleared first so it stays empty when there is no URI or the query returns
        // null.
        findViewCached<TextView>(R.id.file_name).setText("")
        intent
                ?.data
                ?.let { fileUri ->
                    getContentResolver().query(fileUri, null, null, null, null)
                            ?.use { cursor ->
                                val fileNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                // getColumnIndex returns -1 when the provider does not expose the
                                // column. Each column is checked separately below.
                                val fileSizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                                // Only the first row of the query is read; with no row, name and
                                // size are taken as unavailable.
                                val rowRead = cursor.moveToNext()
                                findViewCached<TextView>(R.id.file_name).setText(
                                        if (fileNameColumnIndex == -1 || !rowRead)
                                            fileUri.getLastPathSegment() ?: ""
                                        else
                                            cursor.getString(fileNameColumnIndex)
                                )
                                // File size may be unavailable
                                if (fileSizeColumnIndex == -1 || !rowRead) {
                                    findViewCached<TableRow>(R.id.file_size_container).setVisibility(View.GONE)
                                } else {
                                    findViewCached<TableRow>(R.id.file_size_container).setVisibility(View.VISIBLE)
                                    findViewCached<TextView>(R.id.file_size).setText(
                                            SizeFormatter.formatSize(this, cursor.getLong(fileSizeColumnIndex))
                                    )
                                }
                            }
                }
        (savedInstanceState ?: getRestoredState())?.let { state ->
            stateChanged = false
            // Requires the State under KEY_SAVED_STATE. Resetting stateChanged means saveState
            // writes this same object back unchanged. Only scale, info visibility and fullscreen
            // are applied here. The margins stay in savedState.
            savedState = state.getParcelable<State>(KEY_SAVED_STATE)!!
            currentScale = savedState!!.currentScale
            infoShown = savedState!!.infoShown
            // Both calls run without animation so the restored UI appears directly in its final
            // state.
            setFullscreen(savedState!!.fullscreenEnabled, false)
            setBottomItemsVisible(infoShown, false)
        }
        // The theme listener is registered last, after the views are set up.
        ThemeManager.addListener(themeChangeListener)
    }

    override fun onDestroy() {
        // Cancelling the Job stops any image load still running in coroutineContext.
        coroutineContext[Job]
                ?.cancel()
        ThemeManager.removeListener(themeChangeListener)
        super.onDestroy()
    }

    /**
     * If a restored State exists and stateChanged is false, that State is saved again as is.
     * Otherwise a fresh snapshot is taken. Margins fall back to 0 when the image lacks margin
     * params. The center is half the container size, e.g. a 1080x1920 container gives 540 and 960.
     */
    override fun saveState(outState: Bundle) {
        var state = savedState
        if (state == null || stateChanged) {
            state = State(
                    (findViewCached<ImageView>(R.id.image).getLayoutParams() as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                    (findViewCached<ImageView>(R.id.image).getLayoutParams() as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
                    currentScale,
                    findViewCached<FrameLayout>(R.id.image_container).getWidth() / 2,
                    findViewCached<FrameLayout>(R.id.image_container).getHeight() / 2,
                    isImageFullScreen,
                    infoShown
            )
        }
        outState.putParcelable(KEY_SAVED_STATE, state)
    }

    /**
     * insetsApplied and layoutReady are the two readiness conditions, and setupDone makes the load
     * happen only once.
     */
    var insetsApplied = false
    /**
     * Once true, later inset dispatches and layouts cannot start a second load.
     */
    var setupDone = false
    var lastInsets: WindowInsetsCompat? = null
    var layoutReady = false
    var savedState: State? = null
    var stateChanged = false
    var infoShown = false
    private fun loadImageIfReady() {
        if (layoutReady && insetsApplied && !setupDone) {
            setupDone = true

            // The dimension and frame rows are hidden before the load starts.
            findViewCached<TableRow>(R.id.image_width_container).setVisibility(View.GONE)
            findViewCached<TableRow>(R.id.image_height_container).setVisibility(View.GONE)
            findViewCached<TableRow>(R.id.image_frames_container).setVisibility(View.GONE)

            val imageUri: Uri? = intent.data
            // With no URI a toast is shown and the spinner hidden. setupDone is already true, so
            // no retry happens.
            if (imageUri == null) {
                Toast.makeText(this@ImageViewerActivity, R.string.no_image_passed, Toast.LENGTH_LONG).show()
                findViewCached<MaterialProgressBar>(R.id.loading_progress).setVisibility(View.GONE)
                return
            }
            // Runs on the main dispatcher under the activity's Job, with the URI wrapped in a
            // UriHolder.
            GlobalScope.launch(coroutineContext) {
                loadImage(this@ImageViewerActivity, UriHolder(imageUri))
            }
        }
    }

    /**
     * Pans by shifting the image's margins. Float deltas are truncated toward zero, so a 0.7 px
     * move adds 0 and a -1.6 px move adds -1.
     */
    private fun onImageMoved(deltaX: Float, deltaY: Float) {
        val layoutParams: ViewGroup.MarginLayoutParams = findViewCached<ImageView>(R.id.image).getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin += deltaX.toInt()
        layoutParams.topMargin += deltaY.toInt()
        findViewCached<ImageView>(R.id.image).setLayoutParams(layoutParams)
    }

    /**
     * The scale is absolute relative to imageWidth/imageHeight, not to the current size. For
     * example, currentScale 2 and deltaScale 1.1 give 2.2, so a 1000 px wide image becomes 2200
     * px.
     */
    private fun onImageScaled(deltaScale: Float, pivotX: Float, pivotY: Float) {
        val scaleFactor: Float = currentScale * deltaScale
        val newWidth: Int = (imageWidth * scaleFactor).roundToInt()
        val newHeight: Int = (imageHeight * scaleFactor).roundToInt()
        // Prevent scaling very small images
        if (newWidth < 10 || newHeight < 10) return
        // Past the 10 px guard, margins are recomputed so the point under the pinch stays put.
        val layoutParams: ViewGroup.MarginLayoutParams = findViewCached<ImageView>(R.id.image).getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.width = newWidth
        layoutParams.height = newHeight
        // x' = px - (px - x) * s, y' = py - (py - y) * s
        layoutParams.leftMargin =
            (pivotX - (pivotX - layoutParams.leftMargin) * deltaScale).roundToInt()
        layoutParams.topMargin =
            (pivotY - (pivotY - layoutParams.topMargin) * deltaScale).roundToInt()
        findViewCached<ImageView>(R.id.image).setLayoutParams(layoutParams)
        // Stored only after a size passed the guard. A rejected shrink leaves currentScale and the
        // layout untouched.
        currentScale = scaleFactor
    }

    /**
     * Called at the end of every gesture.
     */
    private fun onTouchFinished() {
        if (!hardwareAccelerated) {
            findViewCached<FrameLayout>(R.id.image_container).invalidate()
        }
    }

    /**
     * Uses the smaller of the two ratios so the whole image fits. A 1080x1920 container and a
     * 2000x1000 image give ratios 0.54 and 1.92, so the scale is 0.54. That yields 1080x540 with
     * margins 0 and 690.
     */
    fun fitImageToScreen() {
        // Before an image has loaded, or after a failed load, there is nothing to fit
        if (imageWidth == 0 || imageHeight == 0) return
        val screenWidth: Int = findViewCached<FrameLayout>(R.id.image_container).getWidth()
        val screenHeight: Int = findViewCached<FrameLayout>(R.id.image_container).getHeight()
        val scaleFactor: Float = min(
                screenWidth.toFloat() / imageWidth, screenHeight.toFloat() / imageHeight
        )
        val newWidth: Int = (imageWidth * scaleFactor).roundToInt()
        val newHeight: Int = (imageHeight * scaleFactor).roundToInt()
        val layoutParams: ViewGroup.MarginLayoutParams = findViewCached<ImageView>(R.id.image).getLayoutParams() as ViewGroup.MarginLayoutParams
        layoutParams.width = newWidth
        layoutParams.height = newHeight
        // Integer division centers the image. With an odd leftover, the extra pixel goes to the
        // right or bottom side.
        layoutParams.leftMargin = (screenWidth - newWidth) / 2
        layoutParams.topMargin = (screenHeight - newHeight) / 2
        findViewCached<ImageView>(R.id.image).setLayoutParams(layoutParams)
        currentScale = scaleFactor
    }

    /**
     * Fullscreen adds immersive-sticky and hides both system bars, and hides the top controls with
     * their background cleared. Leaving fullscreen restores the layout-only flags. It then shows
     * the controls on the theme's semi-transparent surface color, optionally fading them in.
     */
    fun setFullscreen(fullscreenEnabled: Boolean, animate: Boolean) {
        if (fullscreenEnabled) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            findViewCached<FrameLayout>(R.id.items_insets_wrapper).setBackground(null)
            findViewCached<FrameLayout>(R.id.items_insets_wrapper).setVisibility(View.GONE)
        } else {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            findViewCached<FrameLayout>(R.id.items_insets_wrapper).setVisibility(View.VISIBLE)
            val value = TypedValue()
            // Resolving with resolveRefs true makes value.data the final color rather than a
            // reference.
            getTheme().resolveAttribute(R.attr.colorSemiTransparentSurface, value, true)
            findViewCached<FrameLayout>(R.id.items_insets_wrapper).setBackground(ColorDrawable(value.data))
            if (animate) {
                findViewCached<FrameLayout>(R.id.items_insets_wrapper).setAlpha(0f)
                findViewCached<FrameLayout>(R.id.items_insets_wrapper).animate()
                        .alpha(1f)
                        .setDuration(animationDuration)
                        .start()
            } else {
                findViewCached<FrameLayout>(R.id.items_insets_wrapper).setAlpha(1f)
            }
        }
    }

    /**
     * The platform's short animation time, read from resources on each access.
     */
    val animationDuration: Long
        get() = getResources().getInteger(android.R.integer.config_shortAnimTime)
                .toLong()

    /**
     * Without animation, alpha and visibility are set together. That way a later fade starts from
     * a consistent alpha.
     */
    fun setBottomItemsVisible(visible: Boolean, animate: Boolean) {
        if (!animate) {
            if (visible) {
                findViewCached<FrameLayout>(R.id.bottom_items).setAlpha(1f)
                findViewCached<FrameLayout>(R.id.bottom_items).setVisibility(View.VISIBLE)
            } else {
                findViewCached<FrameLayout>(R.id.bottom_items).setAlpha(0f)
                findViewCached<FrameLayout>(R.id.bottom_items).setVisibility(View.GONE)
            }
            return
        }

        val animator: ViewPropertyAnimator
        // Showing sets VISIBLE when the fade starts so the fade-in is seen. Hiding sets GONE only
        // at the end so the block fades out before leaving the layout.
        if (visible) {
            animator = findViewCached<FrameLayout>(R.id.bottom_items).animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            findViewCached<FrameLayout>(R.id.bottom_items).setVisibility(View.VISIBLE)
                        }
                    })
        } else {
            animator = findViewCached<FrameLayout>(R.id.bottom_items).animate()
                    .alpha(0f)
                    .setDuration(animationDuration)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            findViewCached<FrameLayout>(R.id.bottom_items).setVisibility(View.GONE)
                        }
                    })
        }
        animator.start()
    }

    /**
     * Reached through performClick from GestureTouchListener after a short tap.
     */
    private fun onImageClicked(view: View) {
        setFullscreen(!isImageFullScreen, true)
    }

    private fun onSwitchInfoClicked(view: View) {
        // infoShown is flipped after the call, so the animation receives the new value computed
        // from the old one.
        setBottomItemsVisible(!infoShown, true)
        infoShown = !infoShown
    }

    /**
     * Shows the file name text in a long toast.
     */
    private fun onFileNameClicked(view: View) {
        Toast.makeText(
                view.getContext(), findViewCached<TextView>(R.id.file_name).getText(), Toast.LENGTH_LONG
        ).show()
    }

    private fun onSettingsLandscapeClicked(view: View) {
        startActivity(Intent(this@ImageViewerActivity, MainActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.ignore)
    }

    /**
     * Returns true so the long press is consumed and no click follows.
     */
    private fun onSwitchThemeLongClicked(view: View): Boolean {
        startActivity(Intent(this@ImageViewerActivity, MainActivity::class.java))
        overridePendingTransition(R.anim.slide_in_right, R.anim.ignore)
        return true
    }

    private fun onSwitchThemeClicked(view: View) {
        switchTheme()
    }

    private fun onFitCenterClicked(view: View) {
        fitImageToScreen()
    }

    private fun onGoBackClicked(view: View) {
        // Routed through the dispatcher so any registered back callbacks run before the default
        // behavior.
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Tracks the last known position of each pointer by id. Each ACTION_MOVE reports only the
     * change since the previous event and then stores the new positions. A single pointer pans,
     * two pointers pinch, and more than two are ignored. A single-finger press that lifts near
     * where it started is turned into a click.
     */
    class GestureTouchListener(
        onImageMovedValue: (Float, Float) -> Unit,
        onImageScaledValue: (Float, Float, Float) -> Unit,
        onTouchFinishedValue: () -> Unit
    ) : View.OnTouchListener {

        private val onImageMoved: (Float, Float) -> Unit = onImageMovedValue
        private val onImageScaled: (Float, Float, Float) -> Unit = onImageScaledValue
        private val onTouchFinished: () -> Unit = onTouchFinishedValue

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.getActionMasked()) {
                MotionEvent.ACTION_DOWN -> {
                    // The first finger down is remembered as a possible tap start.
                    val pointerId = event.getPointerId(0)
                    pointers[pointerId] = PointF(event.getX(), event.getY())
                    singleTouchStart = pointers[pointerId]
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    val newPointerId = event.getPointerId(event.getActionIndex())
                    pointers[newPointerId] = PointF(
                            event.getX(event.getActionIndex()), event.getY(event.getActionIndex())
                    )
                    // A second finger means the gesture can no longer be a tap.
                    singleTouchStart = null
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    val oldPointerId = event.getPointerId(event.getActionIndex())
                    pointers.remove(oldPointerId)
                    // Lifting one finger of a pinch also cancels tap detection. The remaining
                    // finger therefore cannot produce a click when it lifts.
                    singleTouchStart = null
                }
                MotionEvent.ACTION_MOVE -> {
                    if (event.getPointerCount() == 1) {
                        val pointerId = event.getPointerId(0)
                        val oldLocation: PointF = pointers.getValue(pointerId)
                        val newLocation = PointF(event.getX(), event.getY())
                        onImageMoved(newLocation.x - oldLocation.x, newLocation.y - oldLocation.y)
                        pointers[pointerId] = newLocation
                    } else if (event.getPointerCount() == 2) {
                        val firstMoved: Int = event.getPointerId(0)
                        val secondMoved: Int = event.getPointerId(1)
                        val firstMovedOldLocation: PointF = pointers.getValue(firstMoved)
                        val secondMovedOldLocation: PointF = pointers.getValue(secondMoved)

                        // Scale factor is distance between two moved pointers now divided by distance between them last moment
                        val firstMovedNewLocation = PointF(event.getX(0), event.getY(0))
                        val secondMovedNewLocation = PointF(event.getX(1), event.getY(1))
                        val oldDistance = sqrt(
                                (secondMovedOldLocation.x - firstMovedOldLocation.x)
                                        * (secondMovedOldLocation.x - firstMovedOldLocation.x)
                                        + (secondMovedOldLocation.y - firstMovedOldLocation.y)
                                        * (secondMovedOldLocation.y - firstMovedOldLocation.y)
                        )
                        val newDistance = sqrt((secondMovedNewLocation.x - firstMovedNewLocation.x) * (secondMovedNewLocation.x - firstMovedNewLocation.x) + (secondMovedNewLocation.y - firstMovedNewLocation.y) * (secondMovedNewLocation.y - firstMovedNewLocation.y))
                        // Old distance 200 and new distance 220 give 1.1. The pivot is the
                        // midpoint of the new positions.
                        val deltaScale = newDistance / oldDistance
                        onImageScaled(
                                deltaScale,
                                firstMovedNewLocation.x + (secondMovedNewLocation.x - firstMovedNewLocation.x) / 2,
                                firstMovedNewLocation.y + (secondMovedNewLocation.y - firstMovedNewLocation.y) / 2
                        )
                        // New positions are stored so the next move is measured from here, keeping
                        // each delta incremental.
                        pointers[firstMoved] = firstMovedNewLocation
                        pointers[secondMoved] = secondMovedNewLocation
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (singleTouchStart != null) {
                        val startX = singleTouchStart!!.x
                        val startY = singleTouchStart!!.y
                        val endX = event.getX()
                        val endY = event.getY()
                        val distance = sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY))
                        // Computed once as 10 dp in pixels, e.g. density 3 gives 30 px. It lives
                        // in the companion, so all instances share it.
                        if (tapTouchSlop == -1) {
                            tapTouchSlop = (
                                    10 * v.getResources().getDisplayMetrics().density
                            ).roundToInt()
                        }
                        // A lift within the slop of the down point counts as a tap.
                        if (distance <= tapTouchSlop) {
                            v.performClick()
                        }
                        singleTouchStart = null
                    }
                    // Every final lift ends the gesture and clears the pointer map, so the next
                    // gesture starts from nothing.
                    onTouchFinished.invoke()
                    pointers.clear()
                }
            }
            return true
        }

        private val pointers: MutableMap<Int, PointF> = LinkedHashMap()
        private var singleTouchStart: PointF? = null

        companion object {
            private var tapTouchSlop = -1
        }
    }

    /**
     * Cached findViewById
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * The map is created lazily. The first lookup of an id calls findViewById and caches the view,
     * and later lookups return it directly. Because T is reified, the cast is checked at runtime,
     * so a wrong type argument throws.
     */
    private inline fun <reified T : View?> findViewCached(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        return viewCache!!.getOrPut(id) { findViewById<View>(id) } as T
    }

    /**
     * Parcelable snapshot of the viewer. writeToParcel and createFromParcel must keep the same
     * order: two ints, one float, two ints, then two booleans stored as ints.
     */
    data class State(
            val marginLeft: Int,
            val marginTop: Int,
            val currentScale: Float,
            val centerX: Int,
            val centerY: Int,
            val fullscreenEnabled: Boolean,
            val infoShown: Boolean
    ) : Parcelable {
        /**
         * Returns 0 because no file descriptors are written.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, it: Int) {
            parcel.writeInt(marginLeft)
            parcel.writeInt(marginTop)
            parcel.writeFloat(currentScale)
            parcel.writeInt(centerX)
            parcel.writeInt(centerY)
            // Booleans are written as 1 or 0 and read back as "not equal to 0".
            parcel.writeInt(if (fullscreenEnabled) 1 else 0)
            parcel.writeInt(if (infoShown) 1 else 0)
        }

        @Suppress("unused")
        companion object CREATOR : Parcelable.Creator<State> {
            override fun newArray(size: Int): Array<State?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcelable: Parcel): State {
                return State(
                        parcelable.readInt(),
                        parcelable.readInt(),
                        parcelable.readFloat(),
                        parcelable.readInt(),
                        parcelable.readInt(),
                        parcelable.readInt() != 0,
                        parcelable.readInt() != 0
                )
            }

        }
    }

    companion object {
        /**
         * Bundle key shared by saveState and the restore path in onCreate.
         */
        private const val KEY_SAVED_STATE = "state"
    }
}
