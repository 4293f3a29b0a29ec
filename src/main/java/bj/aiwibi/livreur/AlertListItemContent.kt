/*
 * Draws one alert from a list as a card: a type chip coloured by severity, the time, the message,
 * then actions that depend on the viewer. Users whose profile allows assignment get a reply field
 * on message alerts, or an acknowledge button on other open alerts. Both actions are passed to the
 * shared SupervisorViewModel. An instance holds the item list and view model and is called once
 * per row, with that row's lazy-item scope and index.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AlertListItemContent(
    private val items: List<SvAlert>,
    private val vm: SupervisorViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside items, or this throws.
        val alert = items[index]
        // Only the exact string "critical" gets the red colours; every other severity is shown in
        // amber.
        val critical = alert.severity == "critical"
        AppCard {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusChip(
                    alert.typeLabel,
                    if (critical) Brand.red else Brand.amber,
                    if (critical) Brand.redSoft else Brand.amberSoft,
                )
                // Shows the characters at indices 11 to 15, so createdAt must be at least 16
                // characters long.
                Text(alert.createdAt.substring(11, 16), color = MaterialTheme.colorScheme.outline)
            }
            Spacer(Modifier.height(10.dp))
            Text(alert.message, style = MaterialTheme.typography.bodyLarge)
            // Message alerts get only the reply row, so even open ones never show the acknowledge
            // button.
            if (vm.profile?.canAssign == true && alert.type == "message") {
                // Keying on alert.id drops the draft when this row shows a different alert.
                var answer by remember(alert.id) { mutableStateOf("") }
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = answer,
                        onValueChange = { answer = it.take(500) },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Votre réponse") },
                        maxLines = 3,
                        shape = RoundedCornerShape(16.dp),
                    )
                    FilledIconButton(
                        onClick = { vm.reply(alert, answer); answer = "" },
                        enabled = answer.trim().length >= 2,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Répondre")
                    }
                }
            } else if (vm.profile?.canAssign == true && alert.status == "open") {
                Spacer(Modifier.height(12.dp))
                SecondaryButton("Prendre en compte", { vm.acknowledge(alert) }, icon = Icons.Filled.Check)
            }
        }
    }
}
