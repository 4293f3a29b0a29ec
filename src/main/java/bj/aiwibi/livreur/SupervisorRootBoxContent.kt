/*
 * Decides what the supervisor screen's box shows, testing in order the settings page, then the
 * profile page, then the main column, and returning early from the first two. The settings and
 * profile flags are shared MutableState, so the system back handler and the header back action
 * clear the same flag that picked the page. The main column stacks a header, a thin loading bar or
 * an equal-height spacer, and a per-tab note when nothing is selected. Below that it shows either
 * the selected delivery's detail or the content for the current tab.
 */
package bj.aiwibi.livreur

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SupervisorRootBoxContent(
    private val selected: SvDelivery?,
    private val settingsState: MutableState<Boolean>,
    private val profilePageState: MutableState<Boolean>,
    private val vm: SupervisorViewModel,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // Settings is tested first, so it covers everything else, including a selected delivery.
        if (settingsState.value) {
            // System back closes settings by clearing the same flag as the header's back action.
            BackHandler { settingsState.value = false }
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                HeroHeader(title = "Paramètres", subtitle = "Affichage et données", onBack = { settingsState.value = false })
                SettingsScreen(isBackOffice = false)
            }
            return
        }
        // The profile page needs no selected delivery. While one is selected the flag may stay
        // true, but the detail view is shown instead.
        if (profilePageState.value && selected == null) {
            BackHandler { profilePageState.value = false }
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                HeroHeader(title = "Mon profil", subtitle = vm.profile?.name, onBack = { profilePageState.value = false })
                SvProfile(vm = vm)
            }
            return
        }
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // With a selection, the title is its reference and the subtitle its status label, or
            // the raw status when there is no label. Without one, the header shows the tab label,
            // a fixed mode text and a null back action.
            HeroHeader(
                title = selected?.reference ?: vm.tab.label,
                subtitle = if (selected != null) selected.statusLabel ?: selected.status else "Mode superviseur",
                onBack = if (selected != null) {
                    { vm.back() }
                } else {
                    null
                },
            )
            if (vm.loading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp),
                    color = Brand.sky,
                    trackColor = Color.Transparent,
                )
            } else {
                // Holds the same 2 dp as the progress bar so the content below does not shift when
                // loading toggles.
                Spacer(modifier = Modifier.height(2.dp))
            }
            if (selected == null) {
                // As an expression with no else branch, this when must cover every tab value, so a
                // new tab value needs a note here.
                val note = when (vm.tab) {
                    SvTab.TODAY -> "Les livraisons du jour, par statut. Touchez-en une pour voir sa chronologie et son trajet."
                    SvTab.FLEET -> "L'état de chaque livreur : en ligne, en course, vitesse, batterie. Appelez-le ou localisez-le sur la carte."
                    SvTab.MAP -> "La flotte en direct sur la carte, actualisée en continu. Touchez une moto pour voir son livreur."
                    SvTab.POOL -> "Les livraisons ouvertes que personne n'a prises : affectez-les à un livreur ou retirez-les du pool."
                    SvTab.ALERTS -> "Les incidents à traiter : SOS, retards, moto hors ligne, batterie faible. Prenez-les en compte et répondez au livreur."
                }
                TabNote(note)
            }
            if (selected != null) {
                SvDetail(vm = vm, d = selected)
            } else {
                // TODAY and POOL both reach the else branch, share the delivery list and differ
                // only in the empty-list message.
                when (vm.tab) {
                    SvTab.FLEET -> FleetList(vm = vm)
                    SvTab.MAP -> FleetMapScreen(vm = vm)
                    SvTab.ALERTS -> AlertList(vm = vm)
                    else -> SvDeliveryList(vm = vm, empty = if (vm.tab == SvTab.POOL) "Aucune livraison dans le pool" else "Aucune livraison aujourd'hui")
                }
            }
        }
    }
}
