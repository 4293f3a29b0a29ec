/*
 * Lays out the main driver screen as one column: a header chosen for the active screen, a loading
 * bar, offline and pending-action banners, a tab hint, then exactly one content screen. A selected
 * delivery takes priority over an open page, which takes priority over the current tab, and the
 * same priority decides both the header and the content. The system back gesture is taken over
 * only while a delivery or a page is open. The class holds the selected delivery, the view model
 * and a shared SOS flag that several buttons set to true to open the SOS dialog.
 */
package bj.aiwibi.livreur

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Main screen shell: chrome (hero, banners), hors-ligne/file d'attente, hints et sélection
 * d'écran (détail, dashboard, profil, messages, gains, réglages ou un des 5 onglets).
 */
internal class AppRootBoxContent(
    private val selected: Delivery?,
    private val vm: AppViewModel,
    private val sosOpen: MutableState<Boolean>
) {
    @Composable
    fun BoxScope.Content() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ----- Chrome selon l'écran actif. ----------------------------------------
            val openPage = vm.page
            val tab = vm.tab

            // Geste retour système : remonte l'écran courant (détail → page → liste).
            BackHandler(enabled = selected != null || openPage != null) {
                // Back closes the detail first and the page second. When neither is open the
                // handler is disabled, so the platform's default back behaviour applies.
                if (selected != null) vm.back() else vm.closePage()
            }

            // The header follows the same priority as the content. The dashboard page and the home
            // tab get no hero header.
            if (selected != null) {
                HeroHeader(
                    title = selected.reference,
                    subtitle = selected.statusLabel ?: selected.status,
                    onBack = { vm.back() },
                    right = { SosButton { sosOpen.value = true } }
                )
            } else if (openPage != null && openPage != Page.DASHBOARD) {
                HeroHeader(
                    title = openPage.label,
                    subtitle = when (openPage) {
                        Page.MESSAGES -> "Logistique · réponse par notification"
                        Page.EARNINGS -> "Relevé et export PDF"
                        Page.SETTINGS -> "Affichage, courses, sécurité"
                        else -> vm.profile?.name
                    },
                    onBack = { vm.closePage() }
                )
            } else if (openPage == null && tab != Tab.HOME) {
                // This branch applies only when no page is open and the tab is not home. It passes
                // a live sync/offline indicator as the header's trailing content.
                HeroHeader(
                    title = tab.label,
                    subtitle = when (tab) {
                        Tab.MAP -> "Vous et vos missions"
                        Tab.MISSIONS -> "${vm.missions.size} en cours"
                        Tab.POOL -> "${vm.pool.size} près de vous"
                        Tab.HISTORY -> "${vm.history.size} terminées"
                        // This branch cannot be reached here, but the when expression must list
                        // every tab to be exhaustive.
                        Tab.HOME -> null
                    }
                ) {
                    LiveDot(vm.lastSync, vm.offline)
                }
            }

            if (vm.loading) {
                // A 2 dp bar with a transparent track, so it takes almost no room when it appears.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().height(2.dp),
                    color = Brand.sky,
                    trackColor = Color.Transparent
                )
            }

            // The offline banner is hidden on the home tab and on open pages. It does not depend
            // on the selection, so it still shows above a delivery detail opened from another tab.
            if (vm.offline && tab != Tab.HOME && openPage == null) {
                Banner(
                    msg = "Hors ligne — dernières données reçues. Vos actions seront envoyées au retour du réseau.",
                    fg = Brand.red,
                    bg = Brand.redSoft,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // The pending banner shows on every screen. For two queued items with references A and
            // B, it reads "2 action(s) en attente d'envoi : A, B", using joinToString's default ",
            // " separator.
            if (vm.pending.isNotEmpty()) {
                Banner(
                    msg = "${vm.pending.size} action(s) en attente d'envoi : " +
                            vm.pending.joinToString { it.reference },
                    fg = Brand.amber,
                    bg = Brand.amberSoft,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            if (selected == null && openPage == null && tab != Tab.HOME) {
                TabNote(
                    when (tab) {
                        Tab.MISSIONS -> "Les livraisons qui vous sont affectées ou que vous avez prises. Touchez-en une pour " +
                                "avancer étape par étape."
                        Tab.POOL -> "Les livraisons ouvertes à tous, de la plus proche à la plus éloignée. " +
                                "Touchez « Prendre » pour vous en attribuer une."
                        Tab.HISTORY -> "Vos livraisons terminées, réussies ou échouées, de la plus récente à la " +
                                "plus ancienne."
                        Tab.MAP -> "Votre position, les showrooms et vos missions en cours sur la carte."
                        // The when expression needs the home case to be exhaustive, even though
                        // the if condition excludes home.
                        Tab.HOME -> ""
                    }
                )
            }

            // ----- Zone de contenu. ----------------------------------------------------
            if (selected != null) {
                // The content priority matches the header priority: detail, then each page, then
                // each tab.
                DetailScreen(vm, selected)
            } else if (openPage == Page.DASHBOARD) {
                // The dashboard and home screens open SOS through the same shared flag as the
                // header's SOS button.
                DashboardScreen(vm) { sosOpen.value = true }
            } else if (openPage == Page.PROFILE) {
                ProfileScreen(vm)
            } else if (openPage == Page.MESSAGES) {
                MessagesScreen(vm)
            } else if (openPage == Page.EARNINGS) {
                EarningsScreen(vm)
            } else if (openPage == Page.SETTINGS) {
                SettingsScreen(true)
            } else if (tab == Tab.HOME) {
                HomeScreen(vm) { sosOpen.value = true }
            } else if (tab == Tab.MAP) {
                DriverMapScreen(vm)
            } else if (tab == Tab.MISSIONS) {
                MissionsScreen(vm)
            } else if (tab == Tab.POOL) {
                PoolScreen(vm)
            } else {
                HistoryScreen(vm)
            }
        }
    }
}
