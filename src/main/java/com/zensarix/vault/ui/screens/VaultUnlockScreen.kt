/*
 * Shows either a first-time master password setup or the vault unlock, with biometric unlock,
 * cloud account recovery and a recovery phrase as other ways in. All screen state lives in
 * remembered mutable states, and the two recovery dialogs share one message dialog through
 * recoverMsg. Each successful path hands a key to session.unlock and then calls goNext, which
 * picks the next route and drops this screen from the back stack. A LaunchedEffect watches the
 * lockout and shows the inputs again once the lock time has passed. BiometricAuthenticator builds
 * the system prompt once per activity and gives back a lambda that starts it.
 */
package com.zensarix.vault.ui.screens

import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import com.zensarix.vault.VaultGraph
import com.zensarix.vault.ui.icons.Lucide
import com.zensarix.vault.ui.icons.LucideIcon
import com.zensarix.vault.ui.theme.Tokens
import com.zensarix.vault.vault.AuthUnlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Composable
fun VaultUnlockScreen(nav: NavController) {
    // auth and session are read from VaultGraph on each recomposition, and every successful branch
    // below calls session.unlock before it navigates.
    val auth = VaultGraph.auth
    val session = VaultGraph.session
    // Set once from hasPassword. Later it changes only when unlockWithPassword answers NoPassword,
    // so the screen can switch from unlock to setup but never back.
    var showSetup by remember { mutableStateOf(!auth.hasPassword) }
    var pwd by remember { mutableStateOf("") }
    var pwd2 by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Captured at first composition; true hides the password fields and both unlock actions until
    // the lock time has passed.
    var locked by remember { mutableStateOf(auth.isLocked) }
    // Keyed on locked, so a lockout set by doUnlock restarts this effect. It sleeps for the
    // remaining lock time and then reads isLocked again, sleeping again for as long as auth still
    // reports a lock. When locked becomes false the loop ends and the fields come back.
    LaunchedEffect(locked) {
        while (locked) { delay(auth.remainingMs()); locked = auth.isLocked }
    }
    // These recovery values are kept as State objects as well as delegates, so that the State
    // objects themselves can be passed to recover, which reads and writes them outside this
    // composable.
    val showRecoverState = remember { mutableStateOf(false) }
    var showRecover by showRecoverState
    val recoverUserState = remember { mutableStateOf("") }
    var recoverUser by recoverUserState
    val recoverPwdState = remember { mutableStateOf("") }
    var recoverPwd by recoverPwdState
    val recoverBusyState = remember { mutableStateOf(false) }
    var recoverBusy by recoverBusyState
    val recoverMsgState = remember { mutableStateOf<String?>(null) }
    var recoverMsg by recoverMsgState
    // The recovery-phrase dialog: the 12 words from Settings and a new master password.
    var showPhrase by remember { mutableStateOf(false) }
    var phraseText by remember { mutableStateOf("") }
    var phrasePwd by remember { mutableStateOf("") }
    var phraseBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears the previous error first, so a stale message never outlives a new attempt. In setup
    // mode the length check runs before the match check. For example, "abc" with "abc" fails on
    // length, while "abcd" with "abce" fails on the mismatch.
    fun doUnlock() {
        error = null
        if (showSetup) {
            if (pwd.length < 4) {
                error = "密码至少 4 位"
                return
            }
            if (pwd != pwd2) {
                error = "两次输入不一致"
                return
            }
            // The key returned by setupPassword goes straight to session.unlock, so finishing
            // setup also opens the vault without asking for the password again.
            session.unlock(auth.setupPassword(pwd))
            goNext(nav)
        } else {
            // Wrong passwords only set an error. Locked sets the locked state, which starts the
            // LaunchedEffect wait and hides the fields and buttons.
            when (val result = auth.unlockWithPassword(pwd)) {
                is AuthUnlock.UnlockResult.Ok -> {
                    session.unlock(result.kek)
                    goNext(nav)
                }
                is AuthUnlock.UnlockResult.WrongPassword ->
                    error = "密码错误，请重试"
                is AuthUnlock.UnlockResult.Locked -> {
                    locked = true
                    error = "已错误 5 次，请稍后再试"
                }
                // Switches to setup mode, which adds the confirm field and leaves the typed
                // password in place, so the user only has to confirm it.
                AuthUnlock.UnlockResult.NoPassword -> showSetup = true
            }
        }
    }

    // Invoking the returned lambda starts the prompt. On success the key is handed to
    // session.unlock before the sync and navigation steps run, and every failure shows the same
    // fallback text.
    val bioUnlock = BiometricAuthenticator(
        onUnlocked = { kek ->
            session.unlock(kek)
            VaultGraph.tryAutoSync()
            goNext(nav)
        },
        onError = { error = "生物识别不可用，请使用密码" },
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Tokens.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Tokens.selectionBg),
                contentAlignment = Alignment.Center,
            ) {
                // The shield icon marks setup mode and the lock icon marks unlock mode; both
                // follow showSetup.
                LucideIcon(
                    if (showSetup) Lucide.shield else Lucide.lock,
                    tint = Tokens.primary,
                    size = 32,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                if (showSetup) "设置主密码" else "解锁加密相册",
                color = Tokens.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (showSetup)
                    "此密码用于加密与解锁，遗忘将无法找回（可生成恢复短语）"
                else
                    "输入主密码，或使用生物识别快速解锁",
                color = Tokens.textSecondary,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(24.dp))

            // While locked, only this message is shown. The submit button and the biometric link
            // below are hidden too, so no password path can run until the effect clears locked.
            if (locked) {
                Text("操作已锁定，请稍后再试", color = Tokens.error, fontSize = 14.sp)
            } else {
                PasswordField(pwd, "主密码", showPwd, onShowToggle = { showPwd = !showPwd }) { pwd = it }
                if (showSetup) {
                    Spacer(Modifier.height(12.dp))
                    PasswordField(pwd2, "确认主密码", showPwd, onShowToggle = { showPwd = !showPwd }) { pwd2 = it }
                }
            }

            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Tokens.error, fontSize = 14.sp)
            }

            Spacer(Modifier.height(24.dp))
            if (!locked) {
                // Enabled for any non-empty password. The length and match rules are checked
                // inside doUnlock, so a short password gets an inline error instead of a dead
                // button.
                Button(
                    onClick = { doUnlock() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = pwd.isNotEmpty(),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Tokens.primary),
                ) {
                    SetupOrUnlockLabel(showSetup)
                }
            }

            // Biometric unlock is offered only when a password exists and no lockout is active.
            if (!showSetup && !locked) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "使用生物识别解锁",
                    color = Tokens.primary,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { bioUnlock() },
                )
            }

            // Cloud recovery is offered only in setup mode, that is, when no password exists on
            // this device yet.
            if (showSetup) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "从云端恢复已有账户",
                    color = Tokens.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { showRecover = true },
                )
            }

            // The way back for a forgotten password, also offered while locked out: wrong phrases
            // never count toward the lock.
            if (!showSetup) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "使用恢复短语重设密码",
                    color = Tokens.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { showPhrase = true },
                )
            }
        }
    }

    // The dialog can't be dismissed while recoverBusy is true, so a recovery in progress keeps its
    // dialog open until recover finishes.
    if (showRecover) {
        AlertDialog(
            onDismissRequest = { if (!recoverBusy) showRecover = false },
            title = { Text("从云端恢复已有账户") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "换设备或重装后，用云账户用户名与主密码恢复保险箱（端到端加密，服务器解不开）。",
                        color = Tokens.textSecondary,
                        fontSize = 13.sp,
                    )
                    TextField(
                        value = recoverUser,
                        onValueChange = { recoverUser = it },
                        placeholder = { Text("用户名") },
                        singleLine = true,
                        colors = textFieldColors(),
                    )
                    TextField(
                        value = recoverPwd,
                        onValueChange = { recoverPwd = it },
                        placeholder = { Text("主密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        colors = textFieldColors(),
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = !recoverBusy,
                    onClick = {
                        if (recoverUser.isBlank() || recoverPwd.length < 4) {
                            // Validation errors use recoverMsg, so they appear in the separate
                            // message dialog on top of this one rather than inline.
                            recoverMsg = "请输入用户名与至少 4 位密码"
                            return@Button
                        }
                        scope.launch(Dispatchers.Main) {
                            // Clears any earlier message before the attempt, so the outcome of
                            // this attempt is the only message shown.
                            recoverMsg = null
                            // SyncEngine.recover unlocks the session itself; the dialog closes and
                            // the vault opens, or the error is shown.
                            recover(recoverBusyState, recoverUserState, recoverPwdState, showRecoverState, nav, recoverMsgState)
                        }
                    },
                ) { RecoverLabel(recoverBusyState) }
            },
            dismissButton = {
                TextButton(onClick = { if (!recoverBusy) showRecover = false }) { Text("取消") }
            },
        )
    }
    // Shares showPwd with the main password fields, so the eye toggle in one field reveals or
    // hides all of them together.
    if (showPhrase) {
        AlertDialog(
            onDismissRequest = { if (!phraseBusy) showPhrase = false },
            title = { Text("使用恢复短语重设密码") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "输入在设置中生成的 12 个恢复词（以空格分隔），并设置新的主密码。",
                        color = Tokens.textSecondary,
                        fontSize = 13.sp,
                    )
                    TextField(
                        value = phraseText,
                        onValueChange = { phraseText = it },
                        placeholder = { Text("恢复短语") },
                        colors = textFieldColors(),
                    )
                    PasswordField(phrasePwd, "新主密码", showPwd, onShowToggle = { showPwd = !showPwd }) { phrasePwd = it }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (phraseBusy) return@Button
                        // Same 4-character minimum as setup.
                        if (phrasePwd.length < 4) {
                            // Phrase errors reuse recoverMsg, so they appear in the same message
                            // dialog as the cloud recovery errors.
                            recoverMsg = "新密码至少 4 位"
                            return@Button
                        }
                        // The words are stored lower-case, joined by single spaces.
                        val words = phraseText.trim().lowercase().split(Regex("\\s+")).joinToString(" ")
                        phraseBusy = true
                        // Dispatchers.Main named outright: navigation must come back to the main
                        // thread whatever the composition's dispatcher is (a UI test's is
                        // unconfined); Argon2 and the re-wrap of every item run off it.
                        scope.launch(Dispatchers.Main) {
                            // restoreFromPhrase runs on the IO dispatcher. phraseBusy is set
                            // before the launch, so a second tap during the work returns early at
                            // the busy check.
                            val result = withContext(Dispatchers.IO) { auth.restoreFromPhrase(words, phrasePwd) }
                            // Cleared before the result is checked, so the button label returns to
                            // its idle text whatever the outcome.
                            phraseBusy = false
                            when (result) {
                                is AuthUnlock.UnlockResult.Ok -> {
                                    // The dialog is closed before the session is unlocked and the
                                    // app navigates away, so it is no longer shown once the new
                                    // route opens.
                                    showPhrase = false
                                    session.unlock(result.kek)
                                    goNext(nav)
                                }
                                // No phrase was ever generated on this device.
                                AuthUnlock.UnlockResult.NoPassword -> recoverMsg = "尚未生成恢复短语"
                                else -> recoverMsg = "恢复短语不正确"
                            }
                        }
                    },
                ) { Text(if (phraseBusy) "恢复中…" else "重设并解锁") }
            },
            dismissButton = {
                TextButton(onClick = { if (!phraseBusy) showPhrase = false }) { Text("取消") }
            },
        )
    }
    // Drawn after the other dialogs, so it appears above any dialog that is still open. Either
    // button, or dismissing the dialog, clears recoverMsg.
    recoverMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { recoverMsg = null },
            title = { Text("提示") },
            text = { Text(msg) },
            confirmButton = {
                TextButton(onClick = { recoverMsg = null }) { Text("好") }
            },
        )
    }
}

/**
 * Stateless: show picks both the eye icon and whether the text is masked, and flipping the state
 * is left to the caller through onShowToggle. The Password keyboard type is set whether or not the
 * text is visible.
 */
@Composable
private fun PasswordField(
    value: String,
    placeholder: String,
    show: Boolean,
    onShowToggle: () -> Unit,
    onValueChange: (String) -> Unit,
) {
    // Unlike textFieldColors, these colours also set the disabled container colour.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = Tokens.textSecondary) },
        trailingIcon = {
            LucideIcon(
                if (show) Lucide.eyeOff else Lucide.eye,
                modifier = Modifier.clickable { onShowToggle() },
                tint = Tokens.textSecondary,
                size = 20,
            )
        },
        visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Tokens.surface,
            unfocusedContainerColor = Tokens.surface,
            disabledContainerColor = Tokens.surface,
            focusedIndicatorColor = Tokens.primary,
            unfocusedIndicatorColor = Tokens.border,
        ),
    )
}

/** The colours of the plain text fields: this screen's dialogs and the search field. */
@Composable
internal fun textFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = Tokens.surface,
    unfocusedContainerColor = Tokens.surface,
    focusedIndicatorColor = Tokens.primary,
    unfocusedIndicatorColor = Tokens.border,
)

/**
 * The prompt is built once per activity. rememberUpdatedState lets the callback object, created
 * only once, still call the onUnlocked and onError lambdas from the latest recomposition. If the
 * context is not a FragmentActivity there is no prompt, and the returned lambda only reports an
 * error.
 */
@Composable
private fun BiometricAuthenticator(
    onUnlocked: (ByteArray) -> Unit,
    onError: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val activity = context as? FragmentActivity
    val onUnlockedState = rememberUpdatedState(onUnlocked)
    val onErrorState = rememberUpdatedState(onError)
    val prompt = remember(activity) {
        if (activity == null) null
        else BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(context),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The cipher passed to authenticate comes back through cryptoObject. Only a
                    // non-null cipher reaches unlockWithBiometric, and a missing cipher or any
                    // result other than Ok reports an error.
                    val cipher = result.cryptoObject?.cipher
                    if (cipher != null) {
                        when (val r = VaultGraph.auth.unlockWithBiometric(cipher)) {
                            is AuthUnlock.UnlockResult.Ok -> onUnlockedState.value(r.kek)
                            else -> onErrorState.value()
                        }
                    } else onErrorState.value()
                }

                // Errors from the prompt, including the user tapping the negative "use password"
                // button, all end in the same onError message.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onErrorState.value()
                }

                // Called for each rejected biometric attempt, so every rejection shows the
                // fallback message at once.
                override fun onAuthenticationFailed() {
                    onErrorState.value()
                }
            },
        )
    }
    // Keyed on prompt and onErrorState, so the same launcher is kept across recompositions. The
    // cipher is prepared on each tap, not once at composition time.
    return remember(prompt, onErrorState) {
        {
            val cipher = VaultGraph.auth.prepareBiometricCipher()
            // A missing cipher is handled like a missing prompt: the error is reported and no
            // prompt is shown.
            if (prompt == null || cipher == null) {
                onErrorState.value()
            } else {
                // BiometricPrompt requires negative button text when device credentials are not
                // allowed as a fallback. Here that button leads back to the password field.
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("解锁加密相册")
                    .setSubtitle("使用生物识别快速解锁")
                    .setNegativeButtonText("使用密码")
                    .build()
                // Wrapping the cipher in a CryptoObject ties it to the biometric result, which
                // returns it to onAuthenticationSucceeded.
                prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
            }
        }
    }
}

/** Opens the vault after an unlock: onboarding for an empty vault, else the grid. */
internal fun goNext(nav: NavController) {
    // The sync is started before the route is chosen. On the biometric path tryAutoSync has
    // already been called once by the caller.
    VaultGraph.tryAutoSync()
    // runBlocking waits for the media count on the calling thread. A count of 0 opens "onboarding"
    // and any other count opens "all".
    val empty = runBlocking { VaultGraph.dao.countMedia() == 0 }
    nav.navigate(if (empty) "onboarding" else "all") {
        // inclusive removes the "unlock" entry itself from the back stack, so Back from the next
        // screen does not return to this screen.
        popUpTo("unlock") { inclusive = true }
    }
}
