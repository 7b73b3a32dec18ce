package com.zensarix.vault.vault

/** Holds the KEK in memory while the vault is unlocked. */
class VaultSession {
    @Volatile private var kek: ByteArray? = null

    val isUnlocked: Boolean get() = kek != null

    fun unlock(kek: ByteArray) {
        this.kek = kek
    }

    fun requireKek(): ByteArray = kek ?: throw IllegalStateException("保险箱未解锁")
}
