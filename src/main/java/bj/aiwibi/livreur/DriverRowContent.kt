/*
 * Renders one fleet driver as a card body inside a Column: a header row with an initial avatar,
 * name, vehicle line and status chip, then an optional delivery line, a telemetry line and
 * optional action buttons. Colors and labels come from the stateColor, stateSoft and stateLabel
 * lookups keyed by driver.state, each with a fallback for unmapped states. The context is used
 * only to build the map action.
 */
package bj.aiwibi.livreur

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Carte d'un livreur dans la liste de la flotte (réutilise StatusChip + StateSoft). */
internal class DriverRowContent(private val driver: FleetDriver, private val context: Context) :
    @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // SpaceBetween plus the weighted inner row keeps the status chip at the far right while
        // the name side takes the remaining width.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier.weight(1f).padding(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar circle is tinted by state, with Brand.graySoft for an unmapped state.
                Box(
                    Modifier.size(44.dp).clip(CircleShape)
                        .background(stateSoft[driver.state] ?: Brand.graySoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        driver.name.take(1).uppercase(),
                        color = stateColor[driver.state] ?: Color.Gray,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column {
                    Text(
                        driver.name,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A missing vehicle shows a dash, and the showroom is appended only when
                    // present, so a driver with no vehicle but a showroom shows "— · " followed by
                    // the showroom.
                    Text(
                        buildString {
                            append(driver.vehicle ?: "—")
                            if (driver.showroom != null) append(" · ${driver.showroom}")
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
            // An unmapped state shows its raw value as the label.
            StatusChip(
                stateLabel[driver.state] ?: driver.state,
                stateColor[driver.state] ?: Color.Gray,
                stateSoft[driver.state] ?: Brand.graySoft,
            )
        }
        // The spacer and delivery line appear only when a delivery exists, and statusLabel is
        // preferred over the raw status.
        driver.delivery?.let { d ->
            Spacer(Modifier.height(10.dp))
            Text(
                "Course ${d.reference} · ${d.statusLabel ?: d.status}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(6.dp))
        val speed = driver.speedKmh ?: "—"
        // The battery follows the source: with source "gps" only gpsBattery is read, otherwise
        // only battery, so a null in the chosen field shows a dash even if the other field has a
        // value.
        val batt = (if (driver.source == "gps") driver.gpsBattery else driver.battery) ?: "—"
        val srcLbl = if (driver.source == "gps") "boîtier GPS" else "téléphone"
        // Characters 11 to 15 of updatedAt are the hour and minutes of an ISO-style timestamp, so
        // the string must be at least 16 characters long.
        val hhmm = driver.updatedAt?.substring(11, 16) ?: "—"
        Text(
            "$speed km/h · batterie $batt % · $srcLbl · $hhmm",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline,
        )
        // The row is drawn only if at least one button will appear, and coordinates count only
        // when both lat and lng are set.
        if (driver.phone != null || (driver.lat != null && driver.lng != null)) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                driver.phone?.let {
                    SecondaryButton(
                        "Appeler", remember(driver, it) { callAction(driver, it) }, Modifier.weight(1f),
                        icon = Icons.Filled.Call,
                    )
                }
                if (driver.lat != null && driver.lng != null) {
                    SecondaryButton(
                        "Sur la carte", remember(context, driver) { mapAction(context, driver) }, Modifier.weight(1f),
                        icon = Icons.Filled.Place,
                    )
                }
            }
        }
    }
}
