/*
 * Holds two reusable composable lambdas: one builds a navigation host with a string route for each
 * screen, and the other wraps that host in the app theme. The same controller is passed to every
 * screen, so any screen can move to another route on this host's back stack.
 */
package com.zensarix.vault

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zensarix.vault.ui.screens.AlbumsScreen
import com.zensarix.vault.ui.screens.AllPhotosScreen
import com.zensarix.vault.ui.screens.BatchScreen
import com.zensarix.vault.ui.screens.DetailScreen
import com.zensarix.vault.ui.screens.ExportScreen
import com.zensarix.vault.ui.screens.ImportScreen
import com.zensarix.vault.ui.screens.OnboardingScreen
import com.zensarix.vault.ui.screens.SearchScreen
import com.zensarix.vault.ui.screens.SettingsScreen
import com.zensarix.vault.ui.screens.VaultUnlockScreen
import com.zensarix.vault.ui.theme.ZensaRixTheme

// Composable lambdas of MainActivity that capture nothing, held once for reuse.
object VaultNavigation {
    // Navigation graph; the app starts on the unlock screen.
    internal val navGraph: @Composable () -> Unit = @Composable {
        // rememberNavController keeps one controller across recompositions, so screens keep
        // sharing one back stack.
        val nav = rememberNavController()
        NavHost(navController = nav, startDestination = "unlock") {
                composable("unlock") { VaultUnlockScreen(nav) }
                composable("all") { AllPhotosScreen(nav) }
                composable("import") { ImportScreen(nav) }
                composable("albums") { AlbumsScreen(nav) }
                // The {id} placeholder takes that path segment, e.g. "detail/42" gives id "42"; if
                // the arguments or id are null, orEmpty passes an empty string instead.
                composable("detail/{id}") { e ->
                    DetailScreen(nav, e.arguments?.getString("id")
                        .orEmpty()
                    )
                }
                composable("search") { SearchScreen(nav) }
                composable("batch") { BatchScreen(nav) }
                composable("export") { ExportScreen(nav) }
                composable("settings") { SettingsScreen(nav) }
                composable("onboarding") { OnboardingScreen(nav) }
            }
    }

    /**
     * Passing navGraph as the theme's content makes every screen render inside ZensaRixTheme.
     */
    internal val themedNavGraph: @Composable () -> Unit = @Composable {
        ZensaRixTheme(content = navGraph)
    }
}
