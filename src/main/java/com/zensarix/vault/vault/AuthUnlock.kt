package com.zensarix.vault.vault

import android.content.Context
import com.zensarix.vault.crypto.AesGcm
import com.zensarix.vault.crypto.Argon2
import com.zensarix.vault.crypto.KeyStoreManager
import com.zensarix.vault.data.VaultDao
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Arrays
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking

/**
 * 本地认证与解锁（口令 / 生物识别 / 12 词恢复短语）。
 *  - KEK 另用 KeyStore 用户密钥和恢复短语派生的密钥各包一份；
 *  - 口令解锁失败计入锁定；恢复短语用 3 轮 Argon2id 派生密钥。
 */
class AuthUnlock(
    context: Context,
    private val keyStore: KeyStoreManager,
    private val dao: VaultDao,
) {
    /**
     * Persisted blob holding the salt, the keystore-wrapped KEK, the check ciphertext and the
     * optional phrase wrap; every method reloads it with load() instead of caching it.
     */
    private val store = AuthStore(context)
    /**
     * Password failures increment this counter and every successful unlock path calls
     * registerSuccess on it.
     */
    private val lockout = LockoutManager(context)
    private val random = SecureRandom()

    /** 解锁结果。 */
    sealed interface UnlockResult {
        // Carries the raw KEK bytes; as a data class over a ByteArray, equality compares array
        // references, not contents.
        data class Ok(val kek: ByteArray) : UnlockResult
        data object WrongPassword : UnlockResult
        // remainingMs is read from the lockout at the moment the result is built and does not
        // count down afterwards.
        data class Locked(val remainingMs: Long) : UnlockResult
        data object NoPassword : UnlockResult
    }

    val hasPassword: Boolean get() = store.exists()
    val isLocked: Boolean get() = lockout.isLocked()
    fun remainingMs(): Long = lockout.remainingMs()
    /**
     * True only while a phrase wrap is stored; persistKekUnderPassword keeps it only if the KEK is
     * unchanged, so a password change clears it.
     */
    fun hasRecoveryPhrase(): Boolean = store.load()?.wrappedByPhrase != null

    /**
     * 新装：用口令和新的随机盐派生 KEK 存下，重置锁定计数并返回该 KEK。
     */
    fun setupPassword(pwd: String): ByteArray = setupLocalWithSalt(pwd, store.randomBytes(16))

    /**
     * 由账号和密码算出登录认证用的 authHash。
     */
    @Throws(NoSuchAlgorithmException::class)
    fun authHashFor(username: String, password: String): ByteArray =
        CryptoConfig.deriveAuthHash(password.toByteArray(), username)

    /** 当前存储的 KEK 盐；尚未设置口令时为 null。 */
    fun currentKekSalt(): ByteArray? = store.load()?.salt?.let { AuthStore.b64dec(it) }

    /** 用口令和给定的盐派生 KEK 并存下，重置锁定计数。 */
    fun setupLocalWithSalt(password: String, salt: ByteArray): ByteArray {
        // Same derivation as deriveFromPassword, so unlockWithPassword reproduces this KEK from
        // the stored salt.
        val kek = CryptoConfig.deriveKek(password.toByteArray(), salt)
        // Supplying currentKekSalt() together with the same password yields the same KEK again.
        persistKekUnderPassword(kek, password, salt)
        // Runs after saving, so a fresh setup starts with no leftover failure count.
        lockout.reset()
        return kek
    }

    /**
     * 本地口令变更：先用旧口令校验，再用新口令和新盐派生新 KEK。
     *
     * 之后所有媒体的 DK 都要从旧 KEK 解开、用新 KEK 重新封装，
     * 即 Room `update` 整张媒体表。
     */
    fun resetPassword(oldPwd: String, newPwd: String): Boolean {
        // Goes through the normal unlock path, so a wrong old password counts towards lockout, and
        // a locked state also returns false.
        val unlocked = unlockWithPassword(oldPwd)
        if (unlocked !is UnlockResult.Ok) return false
        val oldKek = unlocked.kek
        // The new KEK returned here is dropped; callers must unlock again with newPwd to obtain
        // it.
        deriveAndPersist(newPwd, oldKek)
        return true
    }

    /**
     * Derives a new KEK from [pwd] and a fresh salt, re-wraps every item's key from [oldKek] under
     * it and only then persists it, so a failed re-wrap leaves the old password in force.
     */
    private fun deriveAndPersist(pwd: String, oldKek: ByteArray): ByteArray {
        // A fresh salt on every change means the new KEK differs even if the new password equals
        // the old one.
        val salt = store.randomBytes(16)
        return deriveFromPassword(pwd, salt).also {
            // This runBlocking holds the calling thread until every media row has been rewrapped.
            runBlocking { reWrapAllDks(oldKek, it) }
            // Runs only after reWrapAllDks returned; if that throws, the stored blob still holds
            // the old salt and check.
            persistKekUnderPassword(it, pwd, salt)
        }
    }

    private fun persistKekUnderPassword(kek: ByteArray, pwd: String, salt: ByteArray?) {
        // A null salt gets a random 16 bytes, though every caller shown here passes one.
        val saltBytes = salt ?: store.randomBytes(16)
        val checkIv = AesGcm.newIv()
        // Encrypting a constant under the KEK lets verifyKek test a candidate KEK without the KEK
        // itself being stored in plain form.
        val check = AesGcm.encrypt(kek, KNOWN_PAYLOAD, checkIv)
        // 生成 keystore 密钥并包 KEK。prepareBiometricDecryptCipher 稍后用这个密钥。
        keyStore.ensureKey()
        val kekWrapIv = AesGcm.newIv()
        // The IV is stored beside the wrap because prepareBiometricCipher needs exactly this IV to
        // build the matching decrypt cipher.
        val wrappedKek = keyStore.wrapWithUserKey(kek, kekWrapIv)

        // 保留已有的短语包，只要 KEK 没变；包着旧 KEK 的短语包已无用，不再留下。
        val prev = store.load()?.takeIf { verifyKek(kek, it) }
        val blob = AuthStore.Blob(
            salt = AuthStore.b64enc(saltBytes),
            wrappedKek = AuthStore.b64enc(wrappedKek),
            kekWrapIv = AuthStore.b64enc(kekWrapIv),
            check = AuthStore.b64enc(check),
            checkIv = AuthStore.b64enc(checkIv),
            wrappedByPhrase = prev?.wrappedByPhrase,
            phraseWrapIv = prev?.phraseWrapIv,
        )
        // Replaces the whole blob at once, after all of its values have been computed.
        store.save(blob)
    }

    /** 用明文口令解锁。 */
    fun unlockWithPassword(pwd: String): UnlockResult {
        // Checked before deriving, so no key-derivation cost is paid while locked.
        if (lockout.isLocked()) return UnlockResult.Locked(lockout.remainingMs())
        val blob = store.load() ?: return UnlockResult.NoPassword
        val kek = deriveFromPassword(pwd, AuthStore.b64dec(blob.salt))
        return if (verifyKek(kek, blob)) {
            lockout.registerSuccess()
            UnlockResult.Ok(kek)
        } else {
            lockout.registerFailure()
            // The failure that reaches the limit reports Locked right away instead of
            // WrongPassword.
            if (lockout.isLocked()) UnlockResult.Locked(lockout.remainingMs())
            else UnlockResult.WrongPassword
        }
    }

    /**
     * 生物识别解锁辅助：BiometricPrompt 配一个通过 keystore 门解锁 wrappedKek 的 cipher，
     * 调用方需把 cipher 传给 BiometricPrompt，然后调 [unlockWithBiometric]。
     */
    fun prepareBiometricCipher(): Cipher? {
        // Null when no password has been set up, since there is no wrapped KEK to open.
        val blob = store.load() ?: return null
        val iv = AuthStore.b64dec(blob.kekWrapIv)
        // This IV must match the one used in wrapWithUserKey, or unwrapping yields wrong bytes or
        // throws.
        return keyStore.prepareBiometricDecryptCipher(iv)
    }

    fun unlockWithBiometric(cipher: Cipher): UnlockResult {
        if (lockout.isLocked()) return UnlockResult.Locked(lockout.remainingMs())
        val blob = store.load() ?: return UnlockResult.NoPassword
        return try {
            val kek = keyStore.unwrapWithUserKey(cipher, AuthStore.b64dec(blob.wrappedKek))
            // 二次校验：只有真 KEK 能过 check。
            if (verifyKek(kek, blob)) {
                lockout.registerSuccess()
                UnlockResult.Ok(kek)
            } else UnlockResult.WrongPassword
        } catch (e: Exception) {
            // Any exception, for instance from a cipher that was not authenticated, is reported as
            // WrongPassword rather than propagated.
            UnlockResult.WrongPassword
        }
    }

    /**
     * 从内置词表随机抽 12 词组成恢复短语。
     * 每一次生成都会用短语派生的密钥重新包一遍 KEK。返回短语给用户写。
     */
    fun generateRecoveryPhrase(kek: ByteArray): List<String> {
        // Each word is drawn independently, so words may repeat; the bound WORDLIST.size keeps
        // every index in range.
        val words = List(PHRASE_WORDS) { WORDLIST[random.nextInt(WORDLIST.size)] }
        // The derived key depends on the exact bytes, so restoreFromPhrase needs this single-space
        // joining reproduced exactly.
        val phrase = words.joinToString(" ")
        val phraseKey = deriveFromPhrase(phrase)
        val iv = AesGcm.newIv()
        val wrapped = AesGcm.encrypt(phraseKey, kek, iv)
        // Requires a password to have been set up first; with no blob the non-null assertion
        // throws.
        val cur = store.load()!!
        // Overwrites any earlier phrase wrap, so only the most recently generated phrase can
        // restore.
        store.save(cur.copy(
            wrappedByPhrase = AuthStore.b64enc(wrapped),
            phraseWrapIv = AuthStore.b64enc(iv),
        ))
        // Returns the word list, not the joined string; a caller must join the words with single
        // spaces before calling restoreFromPhrase.
        return words
    }

    /**
     * 未解锁时用恢复短语 + 新口令恢复。
     *
     * 短语校验成功后用新口令派生新 KEK，所有媒体 DK 改用新 KEK 重新封装，同 [resetPassword]。
     */
    fun restoreFromPhrase(phrase: String, newPwd: String): UnlockResult {
        val blob = store.load() ?: return UnlockResult.NoPassword
        // Also reported as NoPassword when a password exists but no phrase was ever generated.
        val wrappedPhrase = blob.wrappedByPhrase ?: return UnlockResult.NoPassword
        val phraseKey = deriveFromPhrase(phrase)
        val kek = try {
            AesGcm.decrypt(
                phraseKey,
                AuthStore.b64dec(wrappedPhrase),
                AuthStore.b64dec(blob.phraseWrapIv!!),
            )
        } catch (e: Exception) {
            // A wrong phrase gives a different key, the GCM tag check fails, and control lands
            // here.
            return UnlockResult.WrongPassword
        }
        // Checks the unwrapped bytes against the stored check ciphertext as well, so only the real
        // KEK goes on to rewrap the media.
        if (!verifyKek(kek, blob)) return UnlockResult.WrongPassword
        // Sets the new password and rewraps all media keys; because the KEK changes, the saved
        // blob drops the phrase wrap and a new phrase must be generated.
        val newKek = deriveAndPersist(newPwd, oldKek = kek)
        lockout.registerSuccess()
        return UnlockResult.Ok(newKek)
    }

    private fun deriveFromPassword(pwd: String, salt: ByteArray): ByteArray =
        CryptoConfig.deriveKek(pwd.toByteArray(), salt)

    /**
     * A fixed salt makes the same phrase always give the same key, which is how restoreFromPhrase
     * re-derives it without a stored salt.
     */
    private fun deriveFromPhrase(phrase: String): ByteArray =
        // 短语用固定盐派生密钥。
        Argon2.hash(
            iterations = CryptoConfig.ARGON_T,
            memoryKib = CryptoConfig.ARGON_M_KIB,
            parallelism = CryptoConfig.ARGON_P,
            outLen = CryptoConfig.KEY_LEN,
            password = phrase.toByteArray(),
            salt = PHRASE_SALT,
            type = CryptoConfig.TYPE,
        )

    /**
     * Any decrypt exception, such as a tag mismatch under a wrong key, becomes false instead of
     * propagating.
     */
    private fun verifyKek(kek: ByteArray, b: AuthStore.Blob): Boolean = try {
        val inner = AesGcm.decrypt(kek, AuthStore.b64dec(b.check), AuthStore.b64dec(b.checkIv))
        Arrays.equals(inner, KNOWN_PAYLOAD)
    } catch (_: Exception) { false }

    /**
     * 当 KEK 作废——恢复短语成功或口令变更——所有媒体旧的 DK 包
     * 都要从旧 KEK 解开，再用新 KEK 整表重封。
     */
    private suspend fun reWrapAllDks(oldKek: ByteArray, newKek: ByteArray) {
        // Loads every media row into memory before any rewrapping.
        val all = dao.getAllMedia()
        // If oldKek cannot decrypt a row, this throws before any row is written; all rows are then
        // written in one transaction.
        dao.updateMedia(all.map { m ->
            val plainDk = AesGcm.decrypt(oldKek, m.dkWrapped, m.dkWrapIv)
            // A fresh IV for each row, because reusing an IV under the same GCM key breaks its
            // guarantees.
            val iv = AesGcm.newIv()
            val newWrapped = AesGcm.encrypt(newKek, plainDk, iv)
            // copy keeps every other field of the row; only the wrapped key and its IV change.
            m.copy(dkWrapped = newWrapped, dkWrapIv = iv)
        })
    }

    companion object {
        private const val PHRASE_WORDS = 12
        private val PHRASE_SALT = "secure-album-recovery-phrase-salt-v1".toByteArray()

        /** 固定明文，加密后写进 check；解锁时再解一次比对，
         *  确认拿到的 KEK 是对的。 */
        private val KNOWN_PAYLOAD = "SECURE_ALBUM_V1".toByteArray()

        /**
         * A restored phrase depends only on its text, never on word positions, so editing this
         * list does not affect phrases already issued.
         */
        private val WORDLIST: List<String> = listOf(
            "alpha","bravo","charlie","delta","echo","foxtrot","golf","hotel","india",
            "juliet","kilo","lima","mike","november","oscar","papa","quebec","romeo",
            "sierra","tango","uniform","victor","whiskey","xray","yankee","zulu",
            "amber","bridge","candle","delta","ember","forest","galaxy","harbor",
            "island","jungle","koala","lunar","maple","nebula","ocean","pearl",
            "quartz","river","shadow","tiger","union","vendor","willow","xenon",
            "yarrow","zephyr","anchor","blossom","cipher","dragon","eagle","falcon",
            "genesis","horizon","ivory","jade","knight","lotus","magnet","nova",
            "onyx","pine","quiver","raven","summit","trident","umbra","vivid",
            "wander","xylem","yellow","zeal","azure","birch","cloud","dusk",
            "ember","frost","grace","haven","iris","jolly","krypton","lagoon",
            "mist","north","orbit","plume","quill","ridge","spark","tidal",
            "ultra","vista","wave","xenial","yonder","zenith",
        )
    }
}
