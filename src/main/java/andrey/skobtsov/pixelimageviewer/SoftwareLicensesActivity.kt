/*
 * Shows a list of libraries read from a raw JSON resource and opens a detail screen with a
 * license's text when a row is tapped. onCreate lays the window out edge to edge. A window-insets
 * listener then turns the system bars into margins and the display cutout into padding and a
 * MarginItemDecoration. JSON objects become Item records that ItemsAdapter binds, and each row's
 * bound Item reaches the click callback through a view tag. The suppressPauseAnimation flag links
 * that callback to onPause, so the slide-out exit transition is skipped when leaving for the
 * detail screen.
 */
package andrey.skobtsov.pixelimageviewer

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.JsonReader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import andrey.skobtsov.pixelimageviewer.paid.R
import unnamed.BaseActivity

class SoftwareLicensesActivity : BaseActivity() {
    /**
     * The decoration added by the latest insets pass, kept so the next pass can remove it before
     * adding its replacement.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Set by the item click callback just before it starts the detail activity. onPause clears it
     * and skips its own exit transition once.
     */
    private var suppressPauseAnimation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.MainTheme)
        // These flags let content draw behind the status and navigation bars, so the insets
        // listener below must offset the views itself.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        setContentView(R.layout.activity_software_licenses)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            // system bars are handled with margins, the display cutout with padding and item offsets
            var insetLeft: Int
            var insetRight: Int
            var notchInsetLeft = 0
            var notchInsetRight = 0
            val displayCutout = insets.displayCutout
            if (displayCutout == null) {
                insetLeft = insets.systemWindowInsetLeft
                insetRight = insets.systemWindowInsetRight
            } else {
                // The strict comparison sends equal values to the cutout branch. For example, a 48
                // px bar beside a 30 px cutout gives a 48 px margin and no padding. A 0 px bar
                // beside the same cutout gives a 0 margin and 30 px of padding.
                if (insets.systemWindowInsetLeft > displayCutout.safeInsetLeft) {
                    insetLeft = insets.systemWindowInsetLeft
                } else {
                    insetLeft = 0
                    notchInsetLeft = displayCutout.safeInsetLeft
                }
                if (insets.systemWindowInsetRight > displayCutout.safeInsetRight) {
                    insetRight = insets.systemWindowInsetRight
                } else {
                    insetRight = 0
                    notchInsetRight = displayCutout.safeInsetRight
                }
            }
            // The panel takes the top inset and the bar insets as margins. The cutout insets
            // become padding inside the panel, so its content moves clear of the notch while the
            // view keeps its width.
            val menuPanel = findViewById<LinearLayout>(R.id.menu_panel)
            val params = menuPanel.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = insetLeft
            params.topMargin = insets.systemWindowInsetTop
            params.rightMargin = insetRight
            menuPanel.layoutParams = params
            menuPanel.setPadding(notchInsetLeft, menuPanel.paddingTop, notchInsetRight, menuPanel.paddingBottom)
            // The list gets horizontal and bottom margins only. Its cutout offsets come from the
            // item decoration instead of padding.
            val licensesList = findViewById<RecyclerView>(R.id.licenses_list)
            val licensesListParams = licensesList.layoutParams as ViewGroup.MarginLayoutParams
            licensesListParams.leftMargin = insetLeft
            licensesListParams.rightMargin = insetRight
            licensesListParams.bottomMargin = insets.systemWindowInsetBottom
            licensesList.layoutParams = licensesListParams
            // replace the previous decoration so the cutout offsets are not applied twice
            itemDecoration?.let { licensesList.removeItemDecoration(it) }
            // MarginItemDecoration keeps its margins in read-only fields, so new insets need a new
            // instance rather than an update.
            val newItemDecoration: RecyclerView.ItemDecoration = MarginItemDecoration(notchInsetLeft, notchInsetRight)
            itemDecoration = newItemDecoration
            licensesList.addItemDecoration(newItemDecoration)
            // Returning consumed insets keeps the child views from applying the same system-bar
            // and cutout insets a second time.
            insets.consumeSystemWindowInsets().consumeDisplayCutout()
        }
        findViewById<TextView>(R.id.title_center).setText(R.string.software_licenses)
        // Back goes through the dispatcher without setting suppressPauseAnimation, so onPause
        // plays the slide-out transition.
        findViewById<ImageView>(R.id.go_back).setOnClickListener { v -> onBackPressedDispatcher.onBackPressed() }
        findViewById<ImageView>(R.id.switch_theme).setOnClickListener { v -> switchTheme() }
        val licenseItems: MutableList<ItemsAdapter.Item> = ArrayList()
        val licensesList = findViewById<RecyclerView>(R.id.licenses_list)
        // The resource must be a JSON array of objects. The use block closes the stream even if
        // parsing throws.
        resources.openRawResource(R.raw.licenses).use {
            val reader = JsonReader(it.reader())
            reader.beginArray()
            while (reader.hasNext()) {
                reader.beginObject()
                var libraryName = ""
                var libraryLink = ""
                var libraryAssetsIcon = ""
                var licenseText = ""
                while (reader.hasNext()) {
                    // Any key other than these four throws IllegalArgumentException, which makes
                    // onCreate fail.
                    when (reader.nextName()) {
                        "name" -> libraryName = reader.nextString()
                        "link" -> libraryLink = reader.nextString()
                        "icon" -> libraryAssetsIcon = reader.nextString()
                        "text" -> licenseText = reader.nextString()
                        else -> throw IllegalArgumentException("Unknown object field")
                    }
                }
                reader.endObject()
                // There is one Item per JSON object, kept in file order.
                licenseItems.add(ItemsAdapter.Item(libraryName, libraryLink, libraryAssetsIcon, licenseText))
            }
            reader.endArray()
        }
        val adapter = ItemsAdapter()
        // The flag is set before startActivity, so the onPause that follows skips the slide-out
        // and leaves the slide-in transition set here in effect. Only the name, link and text are
        // passed on. The icon path stays in the adapter.
        adapter.itemClickListener = {
            suppressPauseAnimation = true
            val intent = Intent(this, SoftwareLicenseTextActivity::class.java)
            .putExtra("library_name", it.libraryName)
            .putExtra("library_link", it.libraryLink)
            .putExtra("license_text", it.licenseText)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_right, R.anim.ignore)
        }
        adapter.items = licenseItems
        adapter.notifyDataSetChanged()
        licensesList.adapter = adapter
        // This spacing decoration is added once. The cutout decoration is replaced on every insets
        // pass.
        licensesList.addItemDecoration(SpacingItemDecoration())
    }

    /**
     * The empty override writes nothing to the outgoing bundle.
     */
    override fun saveState(outState: Bundle) {
        // do nothing
    }

    override fun onPause() {
        super.onPause()
        // While isRecreating is true, onPause sets no transition and suppressPauseAnimation keeps
        // its current value.
        if (isRecreating) return
        if (suppressPauseAnimation) suppressPauseAnimation = false
        else overridePendingTransition(0, R.anim.slide_out_right_fast)
    }

    /**
     * The items list is replaced as a whole. Whoever assigns it must then notify the adapter, as
     * onCreate does.
     */
    class ItemsAdapter : RecyclerView.Adapter<ItemsAdapter.LicenseViewHolder>() {
        var items: List<Item> = emptyList()
        var itemClickListener: ((Item) -> Unit)? = null

        class LicenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.icon)
            val title: TextView = itemView.findViewById(R.id.title)
        }

        data class Item(
            val libraryName: String,
            val libraryLink: String,
            val libraryAssetsIcon: String,
            val licenseText: String
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {
            /**
             * Each view holder gets a single listener rather than one per bind. It reads the tag
             * at click time, so it reports whatever Item is currently bound. If no
             * itemClickListener is set, clicks are ignored.
             */
            val holder = LicenseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.license_item, parent, false))
            // the clicked item is taken from the tag set in onBindViewHolder
            val clickListener: (View) -> Unit = { view ->
                itemClickListener?.invoke(view.getTag(R.id.bound_item) as Item)
            }
            holder.itemView.setOnClickListener(clickListener)
            return holder
        }

        override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.context.let { context ->
                holder.itemView.setTag(R.id.bound_item, item)
                // The icon is decoded synchronously from the assets path given in the JSON "icon"
                // field on every bind. use closes the stream once the drawable is built.
                val icon = context.assets.open(item.libraryAssetsIcon).use { inputStream ->
                    BitmapDrawable(context.resources, inputStream)
                }
                holder.icon.setImageDrawable(icon)
                holder.title.text = item.libraryName
            }
        }

        override fun getItemCount() = items.size
    }
}
