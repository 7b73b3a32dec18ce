package com.zensarix.vault.ui.navigation

/**
 * Holds data that doesn't fit in a route URL (a list of ids) between screens.
 */
object NavArgs {
    /**
     * Single process-wide slot read by the next screen; stays empty until a caller assigns it.
     */
    var selectedIds: List<String> = emptyList()
}
