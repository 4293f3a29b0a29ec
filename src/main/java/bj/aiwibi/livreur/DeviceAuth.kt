package bj.aiwibi.livreur

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/**
 * Déverrouillage biométrique / code appareil (capteur d'empreinte, reconnaissance faciale,
 * PIN ou schéma du téléphone) — via les API natives (sans dépendance externe) :
 * BiometricPrompt (API 28+) et, en repli, la confirmation d'identifiants appareil.
 */
object DeviceAuth {

    /** Un verrou (code/schéma/PIN) est-il défini sur le téléphone ? */
    fun available(context: Context): Boolean {
        val km = context.getSystemService(KeyguardManager::class.java)
        // A null service counts as no lock set, so this returns false.
        return km?.isDeviceSecure == true
    }

    /** Lance le déverrouillage de l'appareil. [onError] reçoit un message lisible. */
    fun prompt(activity: Activity, onSuccess: () -> Unit, onError: (String) -> Unit) {
        // BiometricPrompt exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val builder = BiometricPrompt.Builder(activity)
                .setTitle("Déverrouiller AIWIBI")
                .setSubtitle("Empreinte, visage ou code du téléphone")
            // setAllowedAuthenticators needs API 30, so API 28 and 29 use
            // setDeviceCredentialAllowed instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
            } else {
                builder.setDeviceCredentialAllowed(true)
            }
            builder.build().authenticate(
                CancellationSignal(),
                activity.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // Runs on the main thread. A single failed attempt keeps the prompt open until
                    // success or error.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) = onSuccess()
                    // A cancel also ends up here.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) =
                        onError(errString?.toString() ?: "Déverrouillage annulé.")
                },
            )
        } else {
            // Repli : écran de confirmation d'identifiants du système (PIN / schéma).
            val km = activity.getSystemService(KeyguardManager::class.java)
            val intent = km?.createConfirmDeviceCredentialIntent(
                "Déverrouiller AIWIBI",
                "Empreinte, visage ou code du téléphone",
            )
            // With no lock set the intent is null and onSuccess runs at once. Otherwise the result
            // reaches onActivityResult, not these callbacks.
            if (intent == null) @Suppress("DEPRECATION") onSuccess()
            else @Suppress("DEPRECATION") activity.startActivityForResult(intent, REQUEST_CONFIRM)
        }
    }

    /**
     * The activity's onActivityResult must check for this code.
     */
    const val REQUEST_CONFIRM = 4711
}
