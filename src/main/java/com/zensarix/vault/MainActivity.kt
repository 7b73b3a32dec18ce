package com.zensarix.vault

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // VaultTheme wraps the whole composable tree, so every screen inside VaultApp inherits its
        // styling.
        setContent {
            VaultTheme {
                VaultApp()
            }
        }
    }
}
