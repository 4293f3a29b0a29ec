/*
 * Adds one lazy-list item holding a titled grid of four navigation shortcuts, each opening a page
 * through vm.openPage. The shortcuts are split into rows whose width depends on screen.wide, and
 * every tile takes an equal weighted share of its row.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal fun LazyListScope.homeQuickAccessItem(vm: AppViewModel, screen: ScreenInfo) {
    item {
        Column(Modifier.padding(horizontal = 16.dp)) {
            SectionTitle("Accès rapide")
            Spacer(Modifier.height(10.dp))
            // Each Triple holds a tile's label, icon and click action. The actions capture vm, so
            // a tap only asks the view model to switch page and holds no navigation state here.
            val shortcuts = listOf<Triple<String, ImageVector, () -> Unit>>(
                Triple("Tableau de bord", Icons.Filled.Star, { vm.openPage(Page.DASHBOARD) }),
                Triple("Mes gains", Icons.Filled.DateRange, { vm.openPage(Page.EARNINGS) }),
                Triple("Messages", Icons.Filled.Email, { vm.openPage(Page.MESSAGES) }),
                Triple("Mon profil", Icons.Filled.Person, { vm.openPage(Page.PROFILE) })
            )
            // 4 tiles per row on wide screens, 2 otherwise; short rows are padded with empty weighted spacers
            val columns = if (screen.wide) 4 else 2
            // Spacing is set on both axes, so rows and the tiles within a row stay 10.dp apart
            // without per-tile padding.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // chunked keeps list order and leaves any remainder in the last row. With 4
                // shortcuts and 2 columns this gives two rows of two, and with 4 columns one full
                // row.
                shortcuts.chunked(columns).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The Triple is destructured in declaration order, so swapping its fields
                        // would mismatch label, icon and action.
                        row.forEach { (label, icon, action) ->
                            ShortcutTile(label, icon, Modifier.weight(1f), { action() })
                        }
                        // This is zero while the shortcut count divides evenly by columns. With 5
                        // shortcuts and 2 columns, the last row gets 1 tile and 1 spacer, so that
                        // tile keeps half width instead of stretching.
                        repeat(columns - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
