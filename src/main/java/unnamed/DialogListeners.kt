/*
 * Each settings dialog gets a ChoiceListener whose lambda turns the clicked item index into one
 * preference write. onClick then applies the edit, sets activeDialog to 0 and dismisses the
 * dialog. The language listener also recreates the settings screen afterwards. A cancel only
 * resets activeDialog.
 */
package unnamed

import andrey.skobtsov.pixelimageviewer.MainActivity
import android.content.DialogInterface
import android.content.SharedPreferences

/** Saves the choice of a settings dialog, marks no dialog as open and closes the dialog. */
open class ChoiceListener(
    protected val activity: MainActivity,
    private val save: (SharedPreferences.Editor, Int) -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val editor = AppPreferences.getPreferences(activity).edit()
        save(editor, which)
        editor.apply()
        // 0 stands for no open dialog, so recreation does not show this one again.
        activity.activeDialog = 0
        dialog.dismiss()
    }
}

class SizeUnitsChoiceListener(activity: MainActivity) :
    ChoiceListener(activity, { editor, which -> editor.putInt("size_format", which) })

class AntialiasingChoiceListener(activity: MainActivity) :
    ChoiceListener(activity, { editor, which -> editor.putBoolean("antialiasing_enabled", which == 1) })

class HardwareAccelerationChoiceListener(activity: MainActivity) :
    ChoiceListener(activity, { editor, which -> editor.putBoolean("hardware_acceleration_enabled", which == 1) })

/** Also shows the settings screen in the chosen language at once. */
class LanguageChoiceListener(activity: MainActivity) :
    ChoiceListener(activity, { editor, which -> editor.putInt("language", which) }) {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // apply() updates the in-memory preferences at once, so recreate() and attachBaseContext
        // already read the new language.
        super.onClick(dialog, which)
        activity.recreate()
    }
}

/** A cancelled settings dialog is not reopened after recreation. */
class DialogCancelListener(private val activity: MainActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        activity.activeDialog = 0
    }
}

/**
 * All four names are the same class, so every dialog's cancel behaves the same way.
 */
typealias SizeUnitsCancelListener = DialogCancelListener
typealias LanguageCancelListener = DialogCancelListener
typealias AntialiasingCancelListener = DialogCancelListener
typealias HardwareAccelerationCancelListener = DialogCancelListener
