/*
 * Clears the view's keepScreenOn flag when the owning DisposableEffect is disposed.
 */
package bj.aiwibi.livreur

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class AppRootKeepScreenOnDispose(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
