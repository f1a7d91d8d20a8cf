package unnamed

import andrey.skobtsov.pixelimageviewer.paid.R
import android.content.Context

/**
 * Formats a file size in the units chosen in the settings (size_format): 0 binary (KiB, MiB,
 * GiB), 1 decimal (kB, MB, GB), 2 mixed (1024 with KB, MB, GB); any other value as 0.
 */
object SizeFormatter {
    private val binaryUnits = intArrayOf(R.string.unit_bytes, R.string.unit_kib, R.string.unit_mib, R.string.unit_gib)
    private val decimalUnits = intArrayOf(R.string.unit_bytes, R.string.unit_kb_decimal, R.string.unit_mb, R.string.unit_gb)
    private val mixedUnits = intArrayOf(R.string.unit_bytes, R.string.unit_kb, R.string.unit_mb, R.string.unit_gb)

    fun formatSize(context: Context, bytes: Long): String {
        val (base, units) = when (AppPreferences.getPreferences(context).getInt("size_format", 0)) {
            1 -> 1000.0 to decimalUnits
            2 -> 1024.0 to mixedUnits
            else -> 1024.0 to binaryUnits
        }
        var value = bytes.toDouble()
        var unit = 0
        // Divides until below base or at the largest unit. E.g. 1536 bytes with base 1024 gives
        // 1.50 of unit 1; a terabyte stays in GB.
        while (value >= base && unit < units.size - 1) {
            value /= base
            unit++
        }
        // Decimal point or comma follows the screen's language.
        val locale = context.resources.configuration.locales[0]
        // Below one unit the exact byte count shows, with no decimals.
        return if (unit == 0) {
            String.format(locale, "%d %s", bytes, context.getString(units[0]))
        } else {
            String.format(locale, "%.2f %s", value, context.getString(units[unit]))
        }
    }
}
