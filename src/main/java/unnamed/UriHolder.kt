package unnamed

import android.net.Uri

/** The Uri of the image that the viewer loads. */
class UriHolder(val uri: Uri)
