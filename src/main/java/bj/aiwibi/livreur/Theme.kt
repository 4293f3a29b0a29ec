/*
 * Provides the shared look of the screens: the gradient header with its back or menu button,
 * banners and help notes, primary, secondary and SOS buttons, cards, tiles, chips and the avatar.
 * It also holds the delivery cards and the text helpers statusTone, fcfa and dayLabel. Most pieces
 * build on one another: AppCard frames cards and shortcuts, StatTile backs GlanceTile, StatusChip
 * serves SectionHeader and the delivery rows, and MissionCard is DeliveryCard without an action.
 * TabNote decides visibility from AppState.tips and Session.firstSeen, and HeroHeader falls back
 * to LocalOpenDrawer when no back action is given.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Bandeau d'en-tête (dégradé), retour facultatif, [right] en haut à droite, [content] sous le titre. */
@Composable
fun HeroHeader(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)? = null,
    right: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    // statusBarsPadding comes after the background, so the gradient extends under the status bar
    // while the content starts below it.
    Column(Modifier.fillMaxWidth().background(Brand.hero).statusBarsPadding().padding(16.dp, 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val openDrawer = LocalOpenDrawer.current
            // The back arrow takes priority over the menu. The drawer button shows only when
            // onBack is null and a drawer opener is provided; with neither, the title starts at
            // the edge.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = Color.White)
                }
            } else if (openDrawer != null) {
                IconButton(onClick = openDrawer) { Icon(Icons.Filled.Menu, contentDescription = "Menu", tint = Color.White) }
            }
            // The title column takes the remaining width, so right keeps its natural size at the
            // far end.
            Column(Modifier.weight(1f)) {
                AutoText(title, MaterialTheme.typography.titleLarge, Color.White, fontWeight = FontWeight.Bold)
                subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            right?.invoke()
        }
        content()
    }
}

/** Pastille « en direct » : heure de la dernière synchronisation, rouge hors ligne. */
@Composable
fun LiveDot(lastSync: String?, offline: Boolean) {
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (offline) Brand.red else Brand.success))
        Spacer(Modifier.width(6.dp))
        // Offline takes priority over the sync time. When online with no sync yet, the text reads
        // "Connexion…".
        Text(
            if (offline) "Hors ligne" else lastSync?.let { "En direct · $it" } ?: "Connexion…",
            color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Rounded message strip; the close button appears only when onClose is given.
 */
@Composable
fun Banner(msg: String, fg: Color, bg: Color, modifier: Modifier = Modifier, onClose: (() -> Unit)? = null) {
    // The caller's modifier comes first, so padding passed in, such as TabNote's top padding, sits
    // outside the 16dp side margins and the coloured background.
    Row(
        modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bg).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(msg, color = fg, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        onClose?.let { IconButton(onClick = it, Modifier.size(24.dp)) { Icon(Icons.Filled.Close, "Fermer", tint = fg) } }
    }
}

/** Bulle d'aide d'un écran : toujours ("on"), jamais ("off"), ou la première semaine ("auto"). */
@Composable
fun TabNote(note: String) {
    // "on" and "off" force the note on or off. Any other value, "auto" included, shows it while
    // less than 604 800 000 ms, seven days, have passed since Session.firstSeen.
    val show = when (AppState.tips) {
        "on" -> true
        "off" -> false
        else -> System.currentTimeMillis() - Session.firstSeen < 7 * 24 * 3600 * 1000L
    }
    // Closing is remembered per note text, and only while the note stays in composition. A
    // different note shows again, and so does the same note once the screen is left and reopened.
    var closed by remember(note) { mutableStateOf(false) }
    // An empty note never shows.
    if (show && !closed && note.isNotEmpty()) {
        Banner(note, Brand.primaryDark, Brand.primarySoft, Modifier.padding(top = 8.dp)) { closed = true }
    }
}

/**
 * Round red SOS button. The warning icon has no description because the "SOS" text already names
 * the action.
 */
@Composable
fun SosButton(onSos: () -> Unit) {
    Button(
        onClick = onSos, shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Brand.red, contentColor = Color.White),
    ) {
        Icon(Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("SOS", fontWeight = FontWeight.Bold)
    }
}

/**
 * Full-width 52dp main action. The label layout comes from the RowScope PrimaryButton overload,
 * called here without an icon.
 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick, enabled = enabled, shape = RoundedCornerShape(14.dp),
        modifier = modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Brand.primary, contentColor = Color.White),
    ) { PrimaryButton(null, text) }
}

@Composable
fun SecondaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    icon: ImageVector? = null, trailingIcon: ImageVector? = null,
) {
    // Icons and text use Brand.primary, and the label stays on one line, ending with an ellipsis
    // when too long.
    OutlinedButton(onClick = onClick, shape = RoundedCornerShape(14.dp), modifier = modifier.fillMaxWidth()) {
        icon?.let { Icon(it, null, Modifier.size(18.dp), tint = Brand.primary); Spacer(Modifier.width(8.dp)) }
        Text(text, color = Brand.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailingIcon?.let { Spacer(Modifier.width(8.dp)); Icon(it, null, Modifier.size(18.dp), tint = Brand.primary) }
    }
}

/**
 * Rounded, bordered card that becomes clickable only when onClick is given.
 */
@Composable
fun AppCard(onClick: (() -> Unit)? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before clickable, so the ripple follows the 20dp corners. padding comes after it,
    // so the whole card, padding included, takes taps.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brand.surface)
            .border(1.dp, Brand.border, RoundedCornerShape(20.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        content = content,
    )
}

@Composable
fun StatusChip(text: String, fg: Color, bg: Color) {
    // Pill label: clip, then background, then padding, so the colour fills a rounded shape around
    // the padded text.
    Text(
        text, color = fg, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, maxLines = 1,
        modifier = Modifier.clip(CircleShape).background(bg).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * A figure over a label, both in the tint colours, which default to primary. The label may wrap to
 * two lines.
 */
@Composable
fun StatTile(value: String, label: String, modifier: Modifier = Modifier, tint: Color = Brand.primary, tintSoft: Color = Brand.primarySoft) {
    Column(modifier.clip(RoundedCornerShape(18.dp)).background(tintSoft).padding(14.dp)) {
        AutoText(value, MaterialTheme.typography.titleLarge, tint, fontWeight = FontWeight.Bold)
        Text(label, color = tint, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
    }
}

@Composable
fun InfoRow(icon: ImageVector, label: String, value: String, iconColor: Color = Brand.primary, iconBg: Color = Brand.primarySoft) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(iconBg), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(20.dp), tint = iconColor)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(label, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(icon, null, Modifier.size(56.dp), tint = Brand.gray)
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
        subtitle?.let { Text(it, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
fun SectionHeader(title: String, count: Int, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        StatusChip(count.toString(), Color.White, color)
    }
}

/**
 * Clipping before clickable makes the ripple match the 18dp corners that StatTile draws.
 */
@Composable
fun GlanceTile(value: String, label: String, tint: Color, tintSoft: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    StatTile(value, label, modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick), tint, tintSoft)
}

/**
 * AppCard receives onClick, so the whole card is tappable.
 */
@Composable
fun ShortcutTile(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    AppCard(onClick, modifier) {
        Icon(icon, null, tint = Brand.primary)
        Spacer(Modifier.height(8.dp))
        Text(label, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Chiffre sur fond translucide, pour les en-têtes en dégradé. */
@Composable
fun GlassStat(value: String, label: String, modifier: Modifier = Modifier) {
    // The background is 15 % white over the header gradient, and the label is drawn at 80 % white.
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.15f)).padding(10.dp)) {
        Text(value, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(label, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)
    }
}

/** Initiale du nom dans un disque ([photo] : adresse de la photo, non téléchargée ici). */
@Composable
fun Avatar(photo: String?, name: String, size: Dp, onHero: Boolean) {
    // Only the name's first character is shown, upper-cased; an empty name leaves the disc blank.
    Box(
        Modifier.size(size).clip(CircleShape).background(if (onHero) Color.White.copy(alpha = 0.2f) else Brand.primarySoft),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name.take(1).uppercase(), color = if (onHero) Color.White else Brand.primary,
            style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
        )
    }
}

/** Couleurs (texte, fond) d'un statut de livraison ; l'urgence l'emporte. */
fun statusTone(status: String, urgent: Boolean = false): Pair<Color, Color> = when {
    // Branches are checked in order, so urgency overrides every status. Statuses not listed fall
    // through to blue.
    urgent -> Brand.red to Brand.redSoft
    status == "livree" -> Brand.success to Brand.successSoft
    status == "echec" || status == "annulee" -> Brand.red to Brand.redSoft
    status == "affectee" || status == "a_planifier" || status == "planifiee" -> Brand.amber to Brand.amberSoft
    status == "ouverte" -> Brand.violet to Brand.violetSoft
    else -> Brand.blue to Brand.blueSoft
}

/** Montant en francs CFA, sans décimales : 12500.0 → "12 500 FCFA". */
fun fcfa(amount: Double): String =
    NumberFormat.getIntegerInstance(Locale.FRANCE).format(Math.round(amount)).replace('\u202f', ' ').replace('\u00a0', ' ') + " FCFA"

/** "Aujourd'hui", "Hier" ou la date en clair d'un jour "AAAA-MM-JJ". */
fun dayLabel(day: String): String {
    // take(10) lets a full timestamp through. Text that does not parse as a date is returned
    // unchanged.
    val date = runCatching { LocalDate.parse(day.take(10)) }.getOrNull() ?: return day
    // Comparison uses the device's current date, so "Aujourd'hui" and "Hier" follow the phone's
    // clock and time zone.
    val today = LocalDate.now()
    // Other days show the French weekday, day number and month name, with the first letter
    // capitalised.
    return when (date) {
        today -> "Aujourd'hui"
        today.minusDays(1) -> "Hier"
        else -> date.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRANCE)).replaceFirstChar { it.uppercase() }
    }
}

/** Carte d'une livraison ; [action] : bouton affiché sous la carte (prise dans le pool). */
@Composable
fun DeliveryCard(d: Delivery, action: DeliveryDetailsContent? = null, onClick: () -> Unit) {
    // Urgency is passed on, so an urgent delivery is red whatever its status.
    val (fg, bg) = statusTone(d.status, d.isUrgent)
    AppCard(onClick) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(d.reference, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f), maxLines = 1)
            // The chip says "Urgent" when urgent; otherwise it shows statusLabel, falling back to
            // the raw status code.
            StatusChip(if (d.isUrgent) "Urgent" else d.statusLabel ?: d.status, fg, bg)
        }
        Spacer(Modifier.height(6.dp))
        // Shows pickup name or city, then destination city or address. listOfNotNull drops a
        // missing side, so a single known side shows without an arrow, and none gives an empty
        // line.
        Text(
            listOfNotNull(d.pickup.name ?: d.pickup.city, d.destination.city ?: d.destination.address).joinToString(" → "),
            color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium,
        )
        // The fee is always shown. Distance and ETA are added only when known, joined by dots.
        Text(
            listOfNotNull(fcfa(d.fee), d.distanceToPickupKm?.let { "$it km" }, d.etaMinutes?.let { "$it min" }).joinToString(" · "),
            fontWeight = FontWeight.SemiBold,
        )
        // The action is drawn inside the card, below the fee line, after a 10dp gap.
        action?.let { Spacer(Modifier.height(10.dp)); it() }
    }
}

/** Mission du livreur : référence, statut, destination et gain. */
@Composable
fun MissionCard(d: Delivery, onClick: () -> Unit) = DeliveryCard(d, onClick = onClick)

/** Ligne de l'historique. */
@Composable
fun HistoryRow(d: Delivery, onClick: () -> Unit) {
    // No urgency is passed here, so the colour follows the status alone.
    val (fg, bg) = statusTone(d.status)
    AppCard(onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(d.reference, style = MaterialTheme.typography.titleMedium)
                // Shows the destination city, else the address, else a dash.
                Text(d.destination.city ?: d.destination.address ?: "—", color = MaterialTheme.colorScheme.outline)
                // A failure reason, when present, appears in red under the destination.
                d.failureReason?.let { Text(it, color = Brand.red, style = MaterialTheme.typography.bodyMedium) }
            }
            Column(horizontalAlignment = Alignment.End) {
                StatusChip(d.statusLabel ?: d.status, fg, bg)
                Text(fcfa(d.fee), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
