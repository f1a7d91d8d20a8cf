package unnamed

import andrey.skobtsov.pixelimageviewer.paid.R

// The screens call these framework classes under their own names.
typealias PopupDialog = android.app.AlertDialog
typealias PopupDialogBuilder = android.app.AlertDialog.Builder
typealias ViewIds = R.id
