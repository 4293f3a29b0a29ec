/*
 * Builds the driver screens on top of AppViewModel state: a dashboard of counters, an earnings
 * statement with a PDF export, a chat with logistics, the profile and the settings. Each screen
 * reads vm, AppState or Session fields during composition and sends user actions back through vm
 * methods or AppState choose functions. For the export, earningsPdf writes a one-page PDF into the
 * cache, and shareEarningsPdf then hands it to another app through a FileProvider URI and the
 * system chooser. Choice and Toggle are small row helpers that SettingsScreen reuses for its
 * options.
 */
package bj.aiwibi.livreur

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shows the driver's counters from vm.profile. Every figure falls back to 0 while the profile is
 * null, and the header's back arrow calls vm.closePage.
 */
@Composable
fun DashboardScreen(vm: AppViewModel, onSos: () -> Unit) {
    val p = vm.profile
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Passing onBack makes HeroHeader show a back arrow instead of the drawer menu. The SOS
        // button sits at the top right and the sync dot sits under the title.
        HeroHeader(Page.DASHBOARD.label, p?.name, onBack = { vm.closePage() }, right = { SosButton(onSos) }) {
            LiveDot(vm.lastSync, vm.offline)
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("${p?.deliveredToday ?: 0}", "Livrées aujourd'hui", Modifier.weight(1f), Brand.success, Brand.successSoft)
                StatTile("${p?.deliveredWeek ?: 0}", "Cette semaine", Modifier.weight(1f))
                StatTile("${p?.deliveredTotal ?: 0}", "Au total", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile(fcfa(p?.earningsToday ?: 0.0), "Gains du jour", Modifier.weight(1f), Brand.success, Brand.successSoft)
                StatTile(fcfa(p?.earningsWeek ?: 0.0), "Gains de la semaine", Modifier.weight(1f), Brand.success, Brand.successSoft)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile("${p?.activeDeliveries ?: 0}", "Courses actives", Modifier.weight(1f), Brand.blue, Brand.blueSoft)
                StatTile("${p?.failedTotal ?: 0}", "Échecs", Modifier.weight(1f), Brand.red, Brand.redSoft)
                // A missing pool and a missing profile both show 0 open deliveries.
                StatTile("${p?.pool?.openCount ?: 0}", "Pool ouvert", Modifier.weight(1f), Brand.violet, Brand.violetSoft)
            }
            // The success rate is a whole percent, truncated by integer division: 7 delivered and
            // 2 failed give 700 / 9 = 77. With no finished delivery at all, the guard yields 0
            // instead of dividing by zero.
            val done = p?.deliveredTotal ?: 0
            val failed = p?.failedTotal ?: 0
            AppCard { SuccessRateCard(if (done + failed > 0) done * 100 / (done + failed) else 0, done, failed) }
        }
    }
}

/**
 * These are the period keys sent to vm.loadEarnings, each paired with its chip label. The chip
 * whose key equals vm.earningsPeriod is drawn selected.
 */
private val PERIODS = listOf("day" to "Aujourd'hui", "week" to "Semaine", "month" to "Mois")

/**
 * Lists earnings for the chosen period in one lazy list: period chips, totals, an export button,
 * then one card per day and one per delivery.
 */
@Composable
fun EarningsScreen(vm: AppViewModel) {
    val context = LocalContext.current
    val e = vm.earnings
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip asks the view model to load that period. The highlighted chip
                // follows vm.earningsPeriod, not the tap itself.
                PERIODS.forEach { (key, label) ->
                    FilterChip(vm.earningsPeriod == key, { vm.loadEarnings(key) }, label = { Text(label) })
                }
            }
        }
        // Until earnings are loaded, only the period chips show, because returning from the
        // builder lambda skips every item added below.
        if (e == null) return@LazyColumn
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The total tile has weight 1.4 against 1 for each of the other two, so it takes
                // 1.4 / 3.4, about 41 %, of the row width.
                StatTile(fcfa(e.total), "Total", Modifier.weight(1.4f), Brand.success, Brand.successSoft)
                StatTile("${e.count}", "Livrées", Modifier.weight(1f))
                StatTile("${e.failed}", "Échecs", Modifier.weight(1f), Brand.red, Brand.redSoft)
            }
        }
        item { Text("Du ${e.from} au ${e.to}", color = MaterialTheme.colorScheme.outline) }
        // The export uses the same Earnings object that is on screen, so the PDF matches the
        // period currently shown.
        item { SecondaryButton("Exporter en PDF", { shareEarningsPdf(context, e) }, icon = Icons.Filled.Share) }
        // Section titles are added only when their list has entries, so an empty period shows no
        // bare headings.
        if (e.days.isNotEmpty()) item { SectionTitle("Par jour") }
        items(e.days) { day ->
            AppCard {
                Row { Text(dayLabel(day.date), Modifier.weight(1f)); Text("${day.count} · ${fcfa(day.total)}", fontWeight = FontWeight.SemiBold) }
            }
        }
        if (e.deliveries.isNotEmpty()) item { SectionTitle("Livraisons") }
        items(e.deliveries) { it ->
            AppCard {
                Row {
                    Column(Modifier.weight(1f)) {
                        Text(it.reference, fontWeight = FontWeight.SemiBold)
                        // listOfNotNull drops a null city, so the row then shows only the date,
                        // with no dangling separator. take(10) keeps the first ten characters of
                        // deliveredAt.
                        Text(listOfNotNull(it.city, it.deliveredAt.take(10)).joinToString(" · "), color = MaterialTheme.colorScheme.outline)
                    }
                    Text(fcfa(it.fee))
                }
            }
        }
    }
}

/** Écrit le relevé affiché en PDF (une page, Helvetica) dans le cache ; il est partagé par le FileProvider de res/xml/file_paths. */
internal fun earningsPdf(context: Context, e: Earnings): File {
    // Each entry becomes one PDF line: a three-line header and a blank line, one line per day,
    // another blank line, then one line per delivery. A null city prints as a dash.
    val lines = listOf(
        "Relevé de gains — ${e.driver}", "Période : du ${e.from} au ${e.to}",
        "Total : ${fcfa(e.total)} · ${e.count} livraison(s) · ${e.failed} échec(s)", "",
    ) + e.days.map { "${it.date} : ${it.count} livraison(s) · ${fcfa(it.total)}" } + "" +
        e.deliveries.map { "${it.reference} · ${it.deliveredAt.take(10)} · ${it.city ?: "—"} · ${fcfa(it.fee)}" }
    // In the content stream, BT opens text, /F1 12 Tf selects the 12-point font, 16 TL sets a
    // 16-point leading, and 40 800 Td puts the first baseline at x 40, y 800. Tj draws each line
    // and T* steps down 16 points. Only 48 lines are kept: the 48th baseline lands at 800 − 47 ×
    // 16 = 48, and later lines are dropped. Backslashes are escaped before parentheses; otherwise
    // the backslashes added for parentheses would be doubled again.
    val text = lines.take(48).joinToString(" Tj T* ", "BT /F1 12 Tf 16 TL 40 800 Td ", " Tj ET") {
        "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")"
    }.toByteArray(charset("windows-1252"))
    // The stream bytes are windows-1252, to match the font's WinAnsiEncoding, and /Length takes
    // text.size, which is a byte count, not a character count. The list order fixes object numbers
    // 1 to 5 as used by the "n 0 R" references: catalog, pages, page, contents, font. Reordering
    // the list breaks those references.
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>".toByteArray(),
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>".toByteArray(),
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>".toByteArray(),
        "<< /Length ${text.size} >>\nstream\n".toByteArray() + text + "\nendstream".toByteArray(),
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray(),
    )
    val out = java.io.ByteArrayOutputStream()
    out.write("%PDF-1.4\n".toByteArray())
    // Records each object's byte offset just before its "n 0 obj" header is written; these offsets
    // fill the cross-reference table.
    val offsets = objects.mapIndexed { i, body ->
        out.size().also { out.write("${i + 1} 0 obj\n".toByteArray()); out.write(body); out.write("\nendobj\n".toByteArray()) }
    }
    // This is the byte offset of the xref section, written after startxref so readers can locate
    // the table.
    val xref = out.size()
    // In the cross-reference table, entry 0 is the free-list head, followed by one 20-byte line
    // per object with its offset padded to ten digits; for example, offset 9 becomes "0000000009
    // 00000 n ". /Size 6 counts the five objects plus entry 0.
    out.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
        "trailer << /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
    // The file name repeats the period and the start date, so exporting the same statement again
    // overwrites the earlier file in the cache.
    return File(context.cacheDir, "releve-${e.period}-${e.from}.pdf").apply { writeBytes(out.toByteArray()) }
}

/**
 * Writes the statement PDF, then opens the system chooser so the driver can send it to another
 * app.
 */
private fun shareEarningsPdf(context: Context, e: Earnings) {
    // The authority must match the one the FileProvider is declared with; getUriForFile throws
    // IllegalArgumentException when no configured path covers the file.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", earningsPdf(context, e))
    // The read grant lets the chosen app open the content URI without holding any storage
    // permission.
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets startActivity work even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, "Partager le relevé").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Chat with logistics: the messages in a scrolling list, an optional strip tying the next message
 * to a delivery, and an input row that sends through vm.sendMessage.
 */
@Composable
fun MessagesScreen(vm: AppViewModel) {
    // The draft is only remembered here, so it survives recomposition but is lost when the screen
    // leaves composition.
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vm.chat.isEmpty()) item { EmptyState(Icons.Filled.Email, "Aucun message", "Écrivez à la logistique ci-dessous.") }
            // Messages are keyed by id, so rows keep their state when new messages arrive. Ids
            // must be unique, because LazyColumn rejects duplicate keys.
            items(vm.chat, key = { it.id }) { m ->
                val mine = m.direction == "from_driver"
                // Messages whose direction is "from_driver" sit on the right on the soft primary
                // colour; all others sit on the left on the surface colour.
                Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                    Column(
                        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(16.dp))
                            .background(if (mine) Brand.primarySoft else Brand.surface).padding(12.dp),
                    ) {
                        // The header reads "Moi" for the driver's own messages, otherwise the
                        // author, or "Logistique" when there is none. The linked delivery follows
                        // when there is one.
                        Text(listOfNotNull(if (mine) "Moi" else m.author ?: "Logistique", m.delivery).joinToString(" · "), style = MaterialTheme.typography.labelMedium, color = Brand.gray)
                        Text(m.body)
                        // Skips the first eleven characters and keeps five: the HH:mm when
                        // createdAt is laid out as a ten-character date, one separator, then the
                        // time.
                        Text(m.createdAt.drop(11).take(5), style = MaterialTheme.typography.labelSmall, color = Brand.gray)
                    }
                }
            }
        }
        // While vm.chatDelivery is set, a strip names the delivery the message is about. The close
        // button clears it, so the next message is a general one.
        vm.chatDelivery?.let { d ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("À propos de ${d.reference}", color = Brand.primary, modifier = Modifier.weight(1f))
                IconButton({ vm.chatDelivery = null }) { Icon(Icons.Filled.Close, "Message général") }
            }
        }
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input is capped at 1000 characters; longer pastes are cut rather than rejected.
            OutlinedTextField(text, { text = it.take(1000) }, Modifier.weight(1f), placeholder = { Text("Votre message") }, maxLines = 4, shape = RoundedCornerShape(16.dp))
            // The field is cleared right after the text is handed to vm.sendMessage.
            FilledIconButton({ vm.sendMessage(text); text = "" }) { Icon(Icons.AutoMirrored.Filled.Send, "Envoyer") }
        }
    }
}

/**
 * Shows the driver's profile and availability switch, and renders nothing while vm.profile is
 * null.
 */
@Composable
fun ProfileScreen(vm: AppViewModel) {
    val p = vm.profile ?: return
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Avatar(p.photoUrl, p.name, 64.dp, false)
                Column {
                    Text(p.name, style = MaterialTheme.typography.titleLarge)
                    p.email?.let { Text(it, color = MaterialTheme.colorScheme.outline) }
                }
            }
        }
        AppCard {
            InfoRow(Icons.Filled.Phone, "Téléphone", p.phone ?: "—")
            Spacer(Modifier.height(12.dp))
            InfoRow(Icons.Filled.ShoppingCart, "Showroom", p.showroom ?: "—", Brand.amber, Brand.amberSoft)
            Spacer(Modifier.height(12.dp))
            InfoRow(Icons.Filled.Place, "Zone", p.zone ?: "—")
            Spacer(Modifier.height(12.dp))
            // Vehicle label and plate are joined with a dot, skipping whichever is null. A missing
            // vehicle shows a dash.
            InfoRow(Icons.Filled.Home, "Véhicule", p.vehicle?.let { listOfNotNull(it.label, it.plate).joinToString(" · ") } ?: "—", Brand.blue, Brand.blueSoft)
            Spacer(Modifier.height(12.dp))
            InfoRow(Icons.Filled.Person, "Suivi de position", if (p.trackingConsent) "Accepté" else "Non accepté")
        }
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Disponible pour les livraisons", Modifier.weight(1f))
                // The switch position comes from p.isAvailable rather than local state, so a tap
                // shows only once the profile reports the new value.
                Switch(p.isAvailable, { vm.setAvailable(it) })
            }
        }
        SecondaryButton("Se déconnecter", { vm.logout() }, trailingIcon = Icons.Filled.ExitToApp)
    }
}

/**
 * Shows one setting as a row of filter chips. The chip whose key equals value is selected, and a
 * tap passes that chip's key to onChoose. A value that matches no key leaves every chip
 * unselected.
 */
@Composable
private fun Choice(title: String, options: List<Pair<String, String>>, value: String, onChoose: (String) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (key, label) -> FilterChip(value == key, { onChoose(key) }, label = { Text(label) }) }
    }
}

/**
 * The title takes the free width on the left and the switch sits on the right.
 */
@Composable
private fun Toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/** Réglages ; [isBackOffice] vrai (livreur) ajoute les réglages de course et de sécurité. */
@Composable
fun SettingsScreen(isBackOffice: Boolean) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    // This is read once, when the screen enters composition, and then kept in step by the two
    // buttons below.
    var hasPin by remember { mutableStateOf(Session.pinHash != null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AppCard {
            SectionTitle("Affichage")
            Choice("Thème", listOf("system" to "Système", "light" to "Clair", "dark" to "Sombre"), AppState.theme, AppState::chooseTheme)
            // toInt truncates, so a scale of 1.25 shows "125 %".
            Text("Taille du texte : ${(AppState.textScale * 100).toInt()} %", style = MaterialTheme.typography.titleSmall)
            // Limits text size to between 0.85 and 1.4 times the normal size.
            Slider(AppState.textScale, AppState::chooseTextScale, valueRange = 0.85f..1.4f)
            Toggle("Garder l'écran allumé", AppState.keepScreenOn, AppState::chooseKeepScreenOn)
            Choice("Fond de carte", listOf("satellite" to "Satellite", "plan" to "Plan"), AppState.mapType, AppState::chooseMapType)
            Choice("Bulles d'aide", listOf("auto" to "Auto", "on" to "Toujours", "off" to "Jamais"), AppState.tips, AppState::chooseTips)
        }
        if (isBackOffice) {
            AppCard {
                SectionTitle("Courses")
                Toggle("Vibreur", AppState.vibrate, AppState::chooseVibrate)
                Choice("Guidage", listOf("auto" to "Auto", "google" to "Google Maps", "waze" to "Waze"), AppState.navApp, AppState::chooseNavApp)
            }
            AppCard {
                SectionTitle("Sécurité")
                Toggle("Verrou du téléphone", AppState.deviceLock, AppState::chooseDeviceLock)
                // This note is informational only; the device-lock toggle above stays enabled
                // either way.
                if (!DeviceAuth.available(context)) Text("Aucun verrou n'est défini sur ce téléphone.", color = Brand.gray)
                Text(if (hasPin) "Code de secours défini." else "Aucun code de secours.", color = Brand.gray)
                // Only digits are kept and the code is cut at 8, so typing "a1b2c3" yields "123".
                OutlinedTextField(
                    pin, { pin = it.filter(Char::isDigit).take(8) }, label = { Text("Nouveau code (4 à 8 chiffres)") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saving stores pinHash(pin) in Session and clears the field. The button is
                    // enabled only from 4 digits, so a stored code always has 4 to 8 digits.
                    TextButton({ Session.pinHash = pinHash(pin); pin = ""; hasPin = true }, enabled = pin.length >= 4) { Text("Enregistrer le code") }
                    // Removing sets Session.pinHash to null; the button shows only while a code
                    // exists.
                    if (hasPin) TextButton({ Session.pinHash = null; hasPin = false }) { Text("Supprimer le code") }
                }
            }
        }
        AppCard { UpdateSettingsRow() }
    }
}
