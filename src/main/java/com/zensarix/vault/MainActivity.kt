package com.zensarix.vault

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ZensaRixTheme wraps the whole nav graph (themedNavGraph), so every screen inherits its
        // styling.
        setContent(content = VaultNavigation.themedNavGraph)
    }
}
