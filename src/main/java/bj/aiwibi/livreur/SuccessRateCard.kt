/*
 * Draws a success-rate block inside the caller's column: a header row with the percentage, a bar
 * filled to it, then totals of successes and failures. The caller supplies all three values, and
 * nothing here derives rate from done and failed.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SuccessRateCard(rate: Int, done: Int, failed: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Taux de réussite", style = MaterialTheme.typography.titleMedium)
        Text("$rate %", style = MaterialTheme.typography.titleLarge, color = Brand.success)
    }
    Spacer(Modifier.height(10.dp))
    // Scales the 0–100 percentage to the bar's 0–1 fraction, so rate 75 fills three quarters;
    // clipping to CircleShape rounds the ends of the 8 dp bar.
    LinearProgressIndicator(
        progress = { rate / 100f },
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
        color = Brand.success, trackColor = Brand.graySoft
    )
    Spacer(Modifier.height(8.dp))
    Text("$done livraison(s) réussie(s) au total · $failed échec(s)", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.outline)
}
