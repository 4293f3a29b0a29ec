/*
 * Shows a confirmation dialog for the call waiting in CallCenter.pending and then starts that
 * call. CallHost draws nothing until pending is set. Confirming checks the CALL_PHONE permission
 * and either calls place at once or asks for the permission first, and that answer also ends in
 * place. place tries a direct call when the permission is held and the dial screen otherwise, and
 * it reports a started call to CallCenter. It clears pending on every path, as the Cancel button
 * and dismissal also do, so the dialog disappears the next time CallHost runs.
 */
package bj.aiwibi.livreur

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Dialogue d'appel pour le numéro en attente dans [CallCenter].
 */
@Composable
fun CallHost() {
    val context = LocalContext.current
    // The early return means nothing is shown while no call is waiting, and the permission
    // launcher below is not registered either; name may be null, while number is always a non-null
    // String.
    val call = CallCenter.pending ?: return
    val (name, number) = call

    // A refused permission still reaches place, with direct set to false, so the user gets the
    // dial screen instead of nothing.
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> place(number, context, name, granted) }

    // Dismissing the dialog and pressing the Cancel button both drop the pending call without
    // placing it.
    AlertDialog(
        onDismissRequest = { CallCenter.pending = null },
        shape = RoundedCornerShape(24.dp),
        containerColor = Brand.surface,
        icon = {
            Icon(Icons.Filled.Phone, contentDescription = null, tint = Brand.success)
        },
        title = {
            Text(
                text = name?.let { "Appeler $it" } ?: "Appeler",
                textAlign = TextAlign.Center,
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    number,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Brand.ink,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "L'appel part directement. À la fin, vous revenez automatiquement dans l'application.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Brand.gray,
                    textAlign = TextAlign.Center,
                )
            }
        },
        confirmButton = {
            Button(
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand.success),
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.CALL_PHONE
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) place(number, context, name, true)
                    else askPermission.launch(Manifest.permission.CALL_PHONE)
                },
            ) {
                Icon(Icons.Filled.Phone, null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text("Appeler", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = {
            TextButton(onClick = { CallCenter.pending = null }) {
                Text("Annuler", color = Brand.gray)
            }
        },
    )
}

/**
 * direct selects ACTION_CALL, which needs CALL_PHONE, over ACTION_DIAL; for number 12345678 the
 * intent data is tel:12345678. CallCenter.started is reached only when startActivity returns
 * without throwing, and an exception from either action hands the number to dial instead.
 */
private fun place(number: String, context: Context, name: String?, direct: Boolean) {
    val action = if (direct) Intent.ACTION_CALL else Intent.ACTION_DIAL
    val intent = Intent(action, Uri.parse("tel:$number"))
    try {
        context.startActivity(intent)
        CallCenter.started(name)
    } catch (_: Exception) {
        // Appel direct impossible : on passe par le composeur.
        dial(context, number)
    }
    // Runs after both the success path and the fallback path, so the dialog closes either way.
    CallCenter.pending = null
}
