/*
 * Composable content that draws SosButton wired to the stored onSos callback.
 */
package bj.aiwibi.livreur

import androidx.compose.runtime.Composable

internal class SosButtonContent(
    private val onSos: Function0<Unit>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SosButton(onSos)
    }
}
