/*
 * Builds the app-wide VaultGraph once at process start, before any activity runs.
 */
package com.zensarix.vault

import android.app.Application

open class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VaultGraph.init(this)
    }
}
