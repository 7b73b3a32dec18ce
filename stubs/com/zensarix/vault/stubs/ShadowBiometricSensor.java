// Stand-in for the biometric sensor (for tests only): a shadow of the framework BiometricPrompt that androidx hands off to.
package com.zensarix.vault.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Records what the app's prompt handed to authenticate(...) and lets a test play the user's
 * finger: {@link #succeed()} returns the same CryptoObject (so the same Cipher) to the callback,
 * as the real sensor does after a match; {@link #fail()} is a rejected finger; {@link #cancel()}
 * is the user closing the prompt. Registered with @Config(shadows = ShadowBiometricSensor.class).
 */
@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.R)
public class ShadowBiometricSensor {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        ShadowBiometricSensor.crypto = crypto;
        ShadowBiometricSensor.executor = executor;
        ShadowBiometricSensor.callback = callback;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /** A matching finger: the prompt's own CryptoObject comes back, authorised. */
    public static void succeed() {
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        BiometricPrompt.AuthenticationCallback cb = take();
        executor.execute(() -> cb.onAuthenticationSucceeded(result));
    }

    /** A finger that does not match; the prompt stays open. */
    public static void fail() {
        BiometricPrompt.AuthenticationCallback cb = require();
        executor.execute(cb::onAuthenticationFailed);
    }

    /** The user closes the prompt. */
    public static void cancel() {
        BiometricPrompt.AuthenticationCallback cb = take();
        executor.execute(() -> cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "已取消"));
    }

    private static BiometricPrompt.AuthenticationCallback require() {
        if (callback == null) throw new IllegalStateException("No biometric prompt is showing");
        return callback;
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        BiometricPrompt.AuthenticationCallback cb = require();
        callback = null;
        return cb;
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
