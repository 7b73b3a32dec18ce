package com.zensarix.vault.vault

import android.content.Context

/**
 * Counts wrong passwords: [MAX_FAILURES] in a row lock unlocking for [LOCK_MS]. Kept in
 * preferences with a wall-clock deadline, so a restart neither clears nor extends the lock.
 */
class LockoutManager(context: Context) {
    private val prefs = context.getSharedPreferences("lockout", Context.MODE_PRIVATE)

    fun isLocked(): Boolean = remainingMs() > 0

    fun remainingMs(): Long =
        (prefs.getLong(KEY_LOCKED_UNTIL, 0) - System.currentTimeMillis()).coerceAtLeast(0)

    fun registerFailure() {
        val failures = prefs.getInt(KEY_FAILURES, 0) + 1
        if (failures >= MAX_FAILURES) {
            prefs.edit()
                .putInt(KEY_FAILURES, 0)
                .putLong(KEY_LOCKED_UNTIL, System.currentTimeMillis() + LOCK_MS)
                .commit()
        } else {
            prefs.edit().putInt(KEY_FAILURES, failures).commit()
        }
    }

    fun registerSuccess() = reset()

    fun reset() {
        prefs.edit().putInt(KEY_FAILURES, 0).putLong(KEY_LOCKED_UNTIL, 0).commit()
    }

    companion object {
        const val MAX_FAILURES = 5
        const val LOCK_MS = 5 * 60 * 1000L
        private const val KEY_FAILURES = "failures"
        private const val KEY_LOCKED_UNTIL = "locked_until"
    }
}
