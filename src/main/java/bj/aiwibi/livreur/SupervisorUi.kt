/*
 * Builds the supervisor's Compose screens: the navigation shell with tab bar and side drawer, the
 * fleet list and fleet map, the delivery list and detail with its driver picker, the alerts list
 * and the profile page. Every screen reads its data from a SupervisorViewModel and sends actions
 * back to it, such as selectTab, back, refresh, assign, closePool and logout. SupervisorRoot owns
 * the settings and profile-page flags and hands their state holders to the drawer and the content,
 * so both see the same page. Driver states are the keys available, busy, stopped and offline. The
 * top-level maps turn those keys into labels and colors, and an unknown key falls back to the raw
 * string and gray.
 */
package bj.aiwibi.livreur

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * French labels for the driver state keys; callers fall back to the key itself when a state is
 * missing here.
 */
internal val stateLabel = mapOf("available" to "Disponible", "busy" to "En course", "stopped" to "Arrêtée", "offline" to "Hors ligne")
/**
 * A getter, so each read builds a new map; stopped and offline use literal colors, the other two
 * come from Brand.
 */
internal val stateColor: Map<String, Color>
    get() = mapOf("available" to Brand.success, "busy" to Brand.blue, "stopped" to Color(0xFFF59E0B), "offline" to Color(0xFF9CA3AF))
/**
 * Soft background tones paired with stateColor under the same keys, also rebuilt on every read.
 */
internal val stateSoft: Map<String, Color>
    get() = mapOf("available" to Brand.successSoft, "busy" to Brand.blueSoft, "stopped" to Brand.amberSoft, "offline" to Brand.graySoft)

@Composable
fun SupervisorRoot(vm: SupervisorViewModel, snackbar: SnackbarHostState) {
    // The open delivery, if any; the two flags passed to AdaptiveShell depend on it being null,
    // and the second also on the map tab not being shown.
    val selected = vm.selected
    // The MutableState holders are kept alongside the delegated vars because
    // SupervisorRootBoxContent receives the holders themselves and reads or resets the same flags.
    val settingsState = remember { mutableStateOf(false) }
    var settings by settingsState
    val profilePageState = remember { mutableStateOf(false) }
    var profilePage by profilePageState
    // One NavItem per SvTab value. A tab shows as selected only while neither settings nor the
    // profile page is open and it matches vm.tab. Only ALERTS carries a badge, equal to the alert
    // count; the others pass 0.
    val items = SvTab.values().map { tab ->
        NavItem(tab.label, svIcon(tab),
            !settings && !profilePage && vm.tab == tab, if (tab == SvTab.ALERTS) vm.alerts.size else 0, Brand.red,
            tab == SvTab.FLEET) {
            // Both page flags are cleared before switching tabs, otherwise the settings or profile
            // page would keep covering the chosen tab.
            settings = false; profilePage = false
            vm.selectTab(tab)
        }
    }
    // Each drawer entry sets its own flag, clears the other so only one of the two pages is open,
    // calls vm.back() and then closes the drawer.
    AdaptiveShell(items, selected == null, selected == null && vm.tab != SvTab.MAP,
        snackbar, { close ->
            SupervisorDrawer(vm, close,
                { profilePage = true; settings = false; vm.back(); close() },
                { settings = true; profilePage = false; vm.back(); close() })
        }) {
        Centered {
            // Settings, then the profile page, then the header, tab note and the open delivery or tab.
            SupervisorRootBoxContent(selected, settingsState, profilePageState, vm).invoke(this)
        }
    }
}

/** Menu latéral du superviseur. */
@Composable
fun ColumnScope.SupervisorDrawer(vm: SupervisorViewModel, close: () -> Unit, openProfile: () -> Unit, openSettings: () -> Unit) {
    // The subtitle prefers scope "all" over the showroom; with neither, null is passed.
    val p = vm.profile
    DrawerHeader(
        p?.name ?: "Superviseur",
        when { p?.scope == "all" -> "Toute la flotte"; p?.showroom != null -> "Showroom : ${p.showroom}"; else -> null }
    ) {
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every state except "offline" counts as online, busy and stopped included; for
            // example 5 drivers with 1 offline gives "4/5".
            val online = vm.fleet.count { it.state != "offline" }
            GlassStat("$online/${vm.fleet.size}", "En ligne", Modifier.weight(1f))
            GlassStat("${vm.alerts.size}", "Alertes", Modifier.weight(1f))
        }
    }
    DrawerSection("Mon espace")
    DrawerItem("Mon profil", Icons.Filled.Person) { openProfile() }
    DrawerSection("Raccourcis")
    DrawerItem("Actualiser maintenant", Icons.Filled.Refresh) { vm.refresh(); close() }
    DrawerSection("Réglages")
    DrawerItem("Paramètres", Icons.Filled.Settings) { openSettings() }
    DrawerSection("Compte")
    // The drawer is closed before logging out.
    DrawerItem("Se déconnecter", Icons.Filled.ExitToApp) { close(); vm.logout() }
}

@Composable
fun FleetList(vm: SupervisorViewModel) {
    val context = LocalContext.current
    // With no drivers, only the empty state is shown and the summary card is skipped.
    if (vm.fleet.isEmpty()) {
        EmptyState(Icons.Filled.Face, "Aucun livreur")
        return
    }
    // Counted once per composition and handed to FleetSummary, so the summary and the cards come
    // from the same fleet list.
    val online = vm.fleet.count { it.state != "offline" }
    val busy = vm.fleet.count { it.state == "busy" }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FleetSummary(vm, online, busy) }
        // Keyed by driverId so each card keeps its state when the list reorders; driverId must be
        // unique, as LazyColumn rejects duplicate keys.
        items(vm.fleet, key = { it.driverId }) { DriverCard(it, context) }
    }
}

@Composable
fun SvDeliveryList(vm: SupervisorViewModel, empty: String) {
    // The caller supplies the empty message, so the same list serves several delivery tabs.
    if (vm.deliveries.isEmpty()) {
        EmptyState(Icons.Filled.List, empty)
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val deliveries = vm.deliveries
        // Items are built by index with the delivery id as key; SvDeliveryItemContent returns a
        // lambda that is invoked with the item scope and the index.
        items(deliveries.size, key = { deliveries[it].id }) { SvDeliveryItemContent(deliveries, vm)(this, it) }
    }
}

@Composable
fun SvDetail(vm: SupervisorViewModel, d: SvDelivery) {
    val context = LocalContext.current
    // Controls the driver-picker dialog; it lives only while this detail stays composed.
    var picking by remember { mutableStateOf(false) }
    // Assigning requires the profile's canAssign and one of four statuses; with no profile loaded
    // it is false.
    val canAssign = vm.profile?.canAssign == true &&
        d.status in setOf("ouverte", "planifiee", "a_planifier", "affectee")
    // The pair's first color tints the status chip and the second is its soft background.
    val tone = statusTone(d.status)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box {
                StatusChip(d.statusLabel ?: d.status, tone.first, tone.second)
            }
        }
        // The ETA tile appears only with an ETA; routeKm, when present, is added to the subtitle,
        // e.g. "12 min" over "4.5 km · arrivée estimée".
        d.etaMinutes?.let { eta ->
            StatTile("$eta min", d.routeKm?.let { "$it km · arrivée estimée" } ?: "Arrivée estimée",
                Modifier.fillMaxWidth(), Brand.blue, Brand.blueSoft)
        }
        // The destination marker is added only when both coordinates are known; otherwise the map
        // shows lines alone.
        vm.route?.let { rt ->
            val markers = listOfNotNull(
                d.destinationLat?.let { lat -> d.destinationLng?.let { lng -> MapMarker(lat, lng, "Livraison", d.destination.name, MapColors.RED) } }
            )
            // A line needs at least two points, so the map is shown when either the planned or the
            // actual track has two.
            if (rt.planned.size >= 2 || rt.actual.size >= 2) {
                Box(Modifier.clip(RoundedCornerShape(20.dp))) {
                    // Planned route in gray with the extra flag set, actual track in blue; height
                    // is 34% of the screen clamped to 170–380 dp, e.g. 800 dp gives 272 dp and
                    // 1200 dp is capped at 380 dp.
                    OsmMap(
                        markers,
                        listOf(
                            MapLine(rt.planned, MapColors.GRAY, true),
                            MapLine(rt.actual, MapColors.BLUE)
                        ),
                        (LocalScreen.current.height * 0.34f).coerceIn(170.dp, 380.dp),
                        Modifier, false, false
                    )
                }
            }
        }
        AppCard {
            InfoRow(Icons.Filled.ShoppingCart, "Showroom", d.showroom ?: "—", Brand.amber, Brand.amberSoft)
            Spacer(Modifier.height(12.dp))
            // Joins the non-null parts with ", "; when all are null the empty result becomes "—".
            InfoRow(
                Icons.Filled.Home, "Livraison",
                listOfNotNull(d.destination.name, d.destination.address, d.destination.city).joinToString(", ").ifBlank { "—" }
            )
            d.driver?.let { drv ->
                Spacer(Modifier.height(12.dp))
                InfoRow(Icons.Filled.Person, "Livreur", drv.name, Brand.blue, Brand.blueSoft)
                // The call button appears only when the phone is known; tapping it passes name and
                // phone to CallCenter.ask.
                if (drv.phone != null) {
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton("Appeler ${drv.phone}", { CallCenter.ask(drv.name, drv.phone) }, trailingIcon = Icons.Filled.Call)
                }
            }
        }
        if (canAssign) {
            // The label depends on whether a driver is already set.
            PrimaryButton(if (d.driver == null) "Affecter à un livreur" else "Réaffecter", { picking = true })
        }
        // Removal from the pool is offered only for status "ouverte".
        if (canAssign && d.status == "ouverte") {
            SecondaryButton("Retirer du pool", { vm.closePool(d) })
        }
        if (!d.timeline.isNullOrEmpty()) {
            SectionTitle("Chronologie")
            AppCard {
                d.timeline.forEachIndexed { i, t ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Shows characters 11 to 15 of the timestamp, which in an ISO 8601
                        // date-time are HH:mm; a missing timestamp shows "--:--".
                        Text(t.at?.substring(11, 16) ?: "--:--", color = Brand.primary,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 1.dp))
                        // Prefers the target status, then the action, then empty text, with the
                        // note appended after a dash.
                        Text((t.to ?: t.action ?: "") + (t.note?.let { " — $it" } ?: ""), Modifier.weight(1f))
                    }
                    // Spacing goes between rows only, not after the last one.
                    if (i < d.timeline.lastIndex) Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
    // The dialog has no confirm action: tapping a driver closes it and calls vm.assign, and OK
    // just closes it.
    if (picking) {
        AlertDialog(
            onDismissRequest = { picking = false },
            confirmButton = {},
            dismissButton = { TextButton({ picking = false }) { Text("OK") } },
            title = { Text("Choisir un livreur") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Offers only drivers who are not offline; if every driver is offline, the
                    // whole fleet is listed so the dialog is never empty while drivers exist.
                    val list = vm.fleet.filter { it.state != "offline" }.ifEmpty { vm.fleet }
                    list.forEach { drv ->
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { picking = false; vm.assign(d, drv.driverId) }
                            .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(drv.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            // An unknown state shows its raw key on a gray chip.
                            StatusChip(stateLabel[drv.state] ?: drv.state,
                                stateColor[drv.state] ?: Color.Gray,
                                stateSoft[drv.state] ?: Brand.graySoft)
                        }
                    }
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

@Composable
fun SvProfile(vm: SupervisorViewModel) {
    // Nothing is drawn until the profile has loaded.
    val p = vm.profile ?: return
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        AppCard {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(60.dp).clip(CircleShape).background(Brand.primarySoft), contentAlignment = Alignment.Center) {
                    // The avatar shows the name's first character in upper case; an empty name
                    // gives an empty circle.
                    Text(p.name.take(1).uppercase(), color = Brand.primary, style = MaterialTheme.typography.headlineSmall)
                }
                Column {
                    Text(p.name, style = MaterialTheme.typography.titleLarge)
                    Text(p.roles.joinToString(", "), color = MaterialTheme.colorScheme.outline)
                }
            }
        }
        AppCard {
            InfoRow(Icons.Filled.Place, "Périmètre",
                if (p.scope == "all") "Toute la flotte" else "Showroom : ${p.showroom ?: "—"}")
            Spacer(Modifier.height(12.dp))
            InfoRow(Icons.Filled.Lock, "Droits",
                if (p.canAssign) "Peut affecter les livraisons" else "Lecture seule",
                Brand.blue, Brand.blueSoft)
        }
        SecondaryButton("Se déconnecter", { vm.logout() }, trailingIcon = Icons.Filled.ExitToApp)
    }
}

/**
 * Opens a geo: URI that both centres on the point and queries it with the encoded label, e.g.
 * 6.37, 2.39, "A B" gives geo:6.37,2.39?q=6.37,2.39(A%20B). runCatching swallows failures such as
 * no app able to handle the intent.
 */
internal fun showOnMap(ctx: Context, lat: Double, lng: Double, label: String) {
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(label)})")))
    }
}


/** Carte de toute la flotte : positions des livreurs. */
@Composable
fun FleetMapScreen(vm: SupervisorViewModel) {
    // Drivers missing either coordinate are left off the map, which makes the !! below hold.
    val rows = vm.fleet.filter { it.lat != null && it.lng != null }
    // Each marker's snippet is state label, vehicle and speed, with "—" for missing values; its
    // color follows the state, and any unknown state is gray.
    val markers = rows.map { l ->
        MapMarker(
            l.lat!!, l.lng!!,
            l.name,
            "${stateLabel[l.state] ?: l.state} · ${l.vehicle ?: "—"} · ${l.speedKmh ?: "—"} km/h",
            when (l.state) {
                "busy" -> MapColors.BLUE
                "available" -> MapColors.GREEN
                "stopped" -> MapColors.AMBER
                else -> MapColors.GRAY
            }
        )
    }
    Column(Modifier.fillMaxSize()) {
        // The map takes all height left over by the legend and note; Dp.Unspecified leaves its
        // size to the modifier.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            OsmMap(markers = markers, height = Dp.Unspecified, modifier = Modifier.fillMaxSize())
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp, 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // The legend always lists the four states in this fixed order and scrolls sideways on
            // narrow screens.
            listOf("available", "busy", "stopped", "offline").forEach { st ->
                StatusChip(stateLabel[st] ?: st, stateColor[st] ?: Color.Gray, stateSoft[st] ?: Brand.graySoft)
            }
        }
        // Static text; this function does no refreshing itself.
        Text("Actualisation toutes les 5 secondes.",
            Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun AlertList(vm: SupervisorViewModel) {
    // With no alerts, a calm message replaces the list.
    if (vm.alerts.isEmpty()) {
        EmptyState(Icons.Filled.CheckCircle, "Aucune alerte active", "Tout est calme sur la flotte.")
        return
    }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val alerts = vm.alerts
        // Keyed by alert id, so the ids must be unique within the list.
        items(alerts.size, key = { alerts[it].id }) { AlertListItemContent(alerts, vm)(this, it) }
    }
}

/**
 * The when must cover every SvTab, so adding a tab without an icon here fails to compile.
 */
private fun svIcon(t: SvTab): ImageVector = when (t) {
    SvTab.FLEET -> Icons.Filled.Face
    SvTab.MAP -> Icons.Filled.Place
    SvTab.TODAY -> Icons.Filled.DateRange
    SvTab.POOL -> Icons.Filled.List
    SvTab.ALERTS -> Icons.Filled.Notifications
}
