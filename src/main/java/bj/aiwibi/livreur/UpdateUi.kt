/*
 * Composables here show the app-update flow from shared `Updater` state. `UpdateHost` raises a
 * dialog once `Updater.info` is set, and `UpdateSettingsRow` shows the same actions inline. Both
 * embed `UpdateActions`, which lets the user call `Updater.download` and then `Updater.install` as
 * the progress, error and ready fields change. `UpdateSettingsRow` also offers a manual
 * `Updater.check`, and `ForceUpdateCheck` runs that check once on first composition.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Null or non-positive sizes give an empty suffix; otherwise bytes are divided by 1,048,576, so
 * 5,242,880 becomes " (5.0 Mo)", with the decimal separator following the default locale.
 */
private fun sizeLabel(bytes: Long?): String = bytes?.takeIf { it > 0 }?.let {
    " (%.1f Mo)".format(it / 1_048_576.0)
} ?: ""

@Composable
fun UpdateActions(info: AppVersion) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The progress value is treated as a fraction: 0.427 fills the bar and reads "42 %", since
        // `toInt` truncates, and a null value hides both.
        Updater.progress?.let { p ->
            LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
            Text(
                "Téléchargement… ${(p * 100).toInt()} %",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Updater.error?.let {
            Text(it, color = Brand.red, style = MaterialTheme.typography.bodyMedium)
        }
        if (Updater.needsInstallPermission) {
            Text(
                "Autorisez l'installation depuis NOVALIV dans les réglages qui viennent " +
                    "de s'ouvrir, revenez ici puis touchez « Installer ».",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        when {
            // No button appears while downloading, so a second download cannot be started from
            // here.
            Updater.downloading -> Unit
            // A ready file outranks an error; the error only relabels the download button as a
            // retry.
            Updater.ready != null -> PrimaryButton(
                text = "Installer la version ${info.latestVersion}",
                onClick = { Updater.install(context) },
            )
            else -> PrimaryButton(
                text = if (Updater.error != null) "Réessayer"
                       else "Télécharger et installer${sizeLabel(info.size)}",
                onClick = { Updater.download(context) },
            )
        }
    }
}

@Composable
fun UpdateHost() {
    // With no update info the dialog is not shown at all.
    val info = Updater.info ?: return
    // Le message de UpdateGate prime sur la proposition de mise à jour.
    if (UpdateGate.message != null) return
    val mandatory = Updater.mandatory
    // Postponing only hides optional updates; a mandatory one keeps its dialog.
    if (Updater.postponed && !mandatory) return

    // Tapping outside postpones only optional updates with no download running, so mandatory or
    // in-progress dialogs cannot be dismissed.
    AlertDialog(
        onDismissRequest = {
            if (!mandatory && !Updater.downloading) Updater.postponed = true
        },
        title = { Text(if (mandatory) "Mise à jour obligatoire" else "Nouvelle version disponible") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version ${info.latestVersion} (vous avez la ${BuildConfig.VERSION_NAME}).")
                info.notes?.let { Text(it, color = MaterialTheme.colorScheme.outline) }
                Spacer(Modifier.height(4.dp))
                UpdateActions(info)
            }
        },
        confirmButton = {},
        dismissButton = {
            if (!mandatory && !Updater.downloading) {
                TextButton(onClick = { Updater.postponed = true }) { Text("Plus tard") }
            }
        },
    )
}

/** Section « Mises à jour » des réglages. */
@Composable
fun UpdateSettingsRow() {
    val context = LocalContext.current
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val info = Updater.info

    Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Mises à jour", style = MaterialTheme.typography.titleMedium)
        Text(
            text = when {
                info != null -> "Version ${info.latestVersion} disponible."
                // The `!!` is needed because a delegated local like `message` cannot be smart-cast
                // after the null check.
                message != null -> message!!
                else -> "Vous avez la version ${BuildConfig.VERSION_NAME}. " +
                    "L'application vérifie seule, au plus toutes les 6 heures."
            },
            color = Brand.gray,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (info != null) {
            // Si l'utilisateur avait écarté la proposition, la ré-afficher.
            Updater.postponed = false
            UpdateActions(info)
        } else {
            TextButton(
                enabled = !checking,
                onClick = {
                    scope.launch {
                        // The flag disables the button and swaps its label until the check
                        // returns.
                        checking = true
                        val found = Updater.check(context, true)
                        // A found update clears the message so the text falls back to the `info`
                        // or default branch.
                        message = if (found) null
                                  else "Vous avez déjà la dernière version (${BuildConfig.VERSION_NAME})."
                        checking = false
                    }
                },
            ) { Text(if (checking) "Vérification…" else "Vérifier maintenant") }
        }
    }
}

/** Contrôle forcé dès la composition, sans attendre les 6 h. */
@Composable
fun ForceUpdateCheck() {
    val context = LocalContext.current
    // With the `Unit` key, the check runs once when this enters composition, not on each
    // recomposition, and is cancelled if it leaves.
    LaunchedEffect(Unit) { Updater.check(context, true) }
}
