/*
 * Lays out a button label inside a Row: an optional 20dp icon and an 8dp gap, then centred text of
 * at most two lines, ending with an ellipsis when cut.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PrimaryButton(icon: ImageVector?, text: String) {
    if (icon != null) {
        // Decorative: the text beside it already names the action.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.size(8.dp))
    }
    // Two lines let a long label wrap once inside a fixed-height button, such as the 52dp
    // PrimaryButton, before it is cut.
    Text(text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
