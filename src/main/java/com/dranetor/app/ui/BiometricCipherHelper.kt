/*
 * Shows a biometric prompt and encrypts or decrypts strings with an AES key kept in the Android
 * Keystore. Prompt results arrive on a background executor and are posted to the main thread
 * before reaching the settable callbacks. encrypt makes a fresh key and saves the IV to a private
 * file, and decrypt reads both back, so it can only undo the latest encrypt. Crypto failures are
 * logged and returned as null.
 */
package com.dranetor.app.ui

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricPrompt
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentActivity
import com.dranetor.app.R
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import timber.log.Timber

class BiometricCipherHelper(activity: FragmentActivity) {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * BiometricPrompt calls these on the single executor thread, so each result is posted to the
     * main looper; a callback that is null by then is skipped.
     */
    private val authCallback = object: BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Handler(Looper.getMainLooper()).post {
                errorCallback?.invoke(errorCode, errString)
            }
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            Handler(Looper.getMainLooper()).post {
                successCallback?.invoke(result)
            }
        }
    }
    private val prompt = BiometricPrompt(activity, executor, authCallback)
    private val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(activity.getString(R.string.confirm_biometrics))
        .setDescription(activity.getString(R.string.fingerprint_description))
        .setNegativeButtonText(activity.getString(R.string.cancel))
        .build()

    /**
     * Read on the main thread when a result arrives, so assign these before calling authenticate.
     */
    var successCallback: ((result: BiometricPrompt.AuthenticationResult) -> Unit)? = null
    var errorCallback: ((errorCode: Int, errString: CharSequence) -> Unit)? = null

    fun authenticate(biometricInfo: BiometricPrompt.PromptInfo = promptInfo) {
        prompt.authenticate(biometricInfo)
    }

    /**
     * Fetches an already existing key, or creates a new one if doesn't exist yet
     * or a new one is forced
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun getOrCreateKey(forceNewKey: Boolean = false): SecretKey? {
        // Keystore key generation with KeyGenParameterSpec needs API 23, so older devices get no
        // key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null
        }
        return try {
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)

            // Generating under the same alias replaces the stored key, so forcing a new key makes
            // older ciphertext undecryptable.
            if (ks.containsAlias("dranetor.password") && !forceNewKey) {
                (ks.getEntry("dranetor.password", null) as KeyStore.SecretKeyEntry).secretKey
            } else {
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                // The key only allows CBC with PKCS7 padding, which must match the transformation
                // used in encrypt and decrypt.
                keyGenerator.init(
                    KeyGenParameterSpec.Builder("dranetor.password",
                        KeyProperties.PURPOSE_ENCRYPT.or(KeyProperties.PURPOSE_DECRYPT))
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build())
                keyGenerator.generateKey()
            }
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    fun decrypt(context: Context, encryptedString: String): String? {
        return try {
            // Not forced, so the key from the last encrypt is reused; if none exists, a new key is
            // made that cannot decrypt earlier data.
            val key = getOrCreateKey()
            val inputStream = context.openFileInput("IV_PARAMS")
            val iv = inputStream.use { it.readBytes() }
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            String(cipher.doFinal(Base64.decode(encryptedString, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    fun encrypt(context: Context, string: String): String? {
        return try {
            val key = getOrCreateKey(true)
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            // No IV is given, so the provider picks one; decrypt needs the same bytes, so they are
            // saved.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val iv = cipher.parameters.getParameterSpec(IvParameterSpec::class.java).iv
            // MODE_PRIVATE overwrites the file, so only the latest IV is kept.
            val outputStream = context.openFileOutput("IV_PARAMS", Context.MODE_PRIVATE)
            outputStream.write(iv)
            outputStream.close()
            Base64.encodeToString(cipher.doFinal(string.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    /**
     * Checks only for enrolled fingerprints, not for any other biometric.
     */
    fun canAuthenticate(context: Context): Boolean {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints()
    }
}
