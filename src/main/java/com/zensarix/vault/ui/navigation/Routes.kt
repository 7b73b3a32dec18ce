/*
 * Route names for screen navigation, one constant per screen.
 */
package com.zensarix.vault.ui.navigation

object Routes {
    const val ONBOARDING = "onboarding"
    const val UNLOCK = "unlock"
    const val SEARCH = "search"
    const val ALL = "all"
    const val ALBUMS = "albums"
    const val IMPORT = "import"
    const val EXPORT = "export"
    const val SETTINGS = "settings"
    const val BATCH = "batch"
    const val DETAIL = "detail/{id}"

    /**
     * Fills the DETAIL pattern; for example, detail("42") yields "detail/42".
     */
    fun detail(id: String) = "detail/$id"
}
