/*
 * Helpers for the supervisor's fleet view: a summary row of counts, a driver card, and builders of
 * click actions that call a driver or show them on a map, plus a plain dialer fallback.
 */
package bj.aiwibi.livreur

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tuiles de tête de la flotte : en ligne, en course, alertes. */
@Composable
fun FleetSummary(vm: SupervisorViewModel, online: Int, busy: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Online drivers are shown against the total fleet size, e.g. 3 of 8 drivers reads "3/8".
        StatTile("$online/${vm.fleet.size}", "En ligne", Modifier.weight(1f), Brand.success, Brand.successSoft)
        StatTile("$busy", "En course", Modifier.weight(1f), Brand.blue, Brand.blueSoft)
        StatTile("${vm.alerts.size}", "Alertes", Modifier.weight(1f), Brand.red, Brand.redSoft)
    }
}

@Composable
fun DriverCard(driver: FleetDriver, context: Context) {
    AppCard { DriverRowContent(driver, context).invoke(this) }
}

internal fun callAction(driver: FleetDriver, phone: String): () -> Unit = { CallCenter.ask(driver.name, phone) }

/**
 * The returned action does nothing while the driver's position is unknown.
 */
internal fun mapAction(context: Context, driver: FleetDriver): () -> Unit = {
    val lat = driver.lat
    val lng = driver.lng
    if (lat != null && lng != null) showOnMap(context, lat, lng, driver.name)
}

/** Composeur pré-rempli : repli quand l'appel direct est impossible. */
internal fun dial(context: Context, number: String) {
    // ACTION_DIAL only opens the dialer with the number filled in. A missing dialer app is caught
    // and ignored.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
