package andrey.skobtsov.pixelimageviewer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppPreferences
import unnamed.SizeFormatter

@RunWith(RobolectricTestRunner::class)
class SizeFormatterTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun format(sizeFormat: Int, bytes: Long): String {
        AppPreferences.getPreferences(context).edit().putInt("size_format", sizeFormat).commit()
        return SizeFormatter.formatSize(context, bytes)
    }

    @Test
    fun formatsInBinaryDecimalOrMixedUnitsAndFallsBackToBinary() {
        assertEquals("512 B", format(0, 512))
        assertEquals("1.50 KiB", format(0, 1536))
        assertEquals("2.00 GiB", format(0, 2L shl 30))
        assertEquals("1000 B", format(2, 1000))
        assertEquals("1.00 kB", format(1, 1000))
        assertEquals("2.50 MB", format(1, 2_500_000))
        assertEquals("1.50 KB", format(2, 1536))
        assertEquals("3.00 MB", format(2, 3L shl 20))
        assertEquals("1.50 KiB", format(7, 1536))
    }
}
