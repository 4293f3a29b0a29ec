/*
 * Builds the driver's main tabs from AppViewModel state: home, missions, pool, history and map.
 * Each screen reads lists such as missions, pool, history and showrooms from the view model, then
 * splits, sorts or groups them. It hands the items to lazy lists whose rows are drawn elsewhere,
 * and taps go back to view model methods such as claim, open or setAvailable. Mission statuses are
 * plain strings: "affectee" missions are listed as ones to accept, and RUNNING names the statuses
 * shown as the course in progress. poolScreenDistance orders the pool nearest first using a
 * great-circle distance from the driver's position.
 */
package bj.aiwibi.livreur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Statuts d'une course en cours (affichée en tête de l'accueil). */
private val RUNNING = setOf("en_route", "arrive", "retrait_effectue", "acceptee")

@Composable
fun HomeScreen(vm: AppViewModel, onSos: () -> Unit) {
    val p = vm.profile
    var announceClosed by remember { mutableStateOf(false) }
    // The offline banner shows only while vm.offline is true and the driver has not closed it. The
    // closed flag is remembered, so the banner stays hidden for as long as this screen stays
    // composed.
    val announce = if (vm.offline && !announceClosed) "Hors ligne — dernières données reçues. Vos actions seront envoyées au retour du réseau." else null
    // The hint depends only on availability, and a null profile counts as offline.
    val hint = if (p?.isAvailable == true) "Vous recevez les missions et les livraisons du pool ; votre position est partagée."
        else "Passez en ligne pour recevoir des missions et prendre des livraisons."
    // The running course is the first mission whose status is in RUNNING. The greeting uses the
    // text before the first space of the name, or the whole name when it has no space.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = DeliveryListContent(
            vm, onSos, p, LocalScreen.current, vm.missions.firstOrNull { it.status in RUNNING },
            announce, { announceClosed = true }, p?.name?.substringBefore(' '), hint,
        )::invoke,
    )
}

/** Contenu de l'accueil : en-tête, disponibilité, course en cours, aperçu, missions à accepter, raccourcis. */
internal fun deliveryListContent(
    vm: AppViewModel, onSelect: () -> Unit, p: DriverProfile?, screen: ScreenInfo, delivery: Delivery?,
    announce: String?, onClose: () -> Unit, driverLabel: String?, automationHint: String?, scope: LazyListScope,
): Any? = with(scope) {
    // Items are emitted in a fixed order: header, optional offline banner, note, availability
    // switch, optional running course, overview, missions to accept, then quick-access items.
    // onSelect is what the SOS button calls.
    item {
        // The subtitle is the zone, falling back to the showroom. The greeting falls back to
        // Accueil when there is no name.
        HeroHeader(driverLabel?.let { "Bonjour $it" } ?: "Accueil", p?.zone ?: p?.showroom, right = { SosButton(onSelect) }) {
            LiveDot(vm.lastSync, vm.offline)
        }
    }
    announce?.let { item { Banner(it, Brand.red, Brand.redSoft, onClose = onClose) } }
    item { TabNote("Votre journée d'un coup d'œil : passez en ligne, suivez la course en cours et vos missions.") }
    item {
        Box(Modifier.padding(horizontal = 16.dp)) {
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (p?.isAvailable == true) "En ligne" else "Hors ligne",
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                    )
                    // checked follows the profile, not local state, so the switch flips only once
                    // the view model updates the profile after setAvailable.
                    Switch(checked = p?.isAvailable == true, onCheckedChange = { vm.setAvailable(it) })
                }
                automationHint?.let { Text(it, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
    delivery?.let { d ->
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                SectionTitle("Course en cours")
                Spacer(Modifier.height(10.dp))
                MissionCard(d) { vm.open(d) }
            }
        }
    }
    item { HomeOverviewItem(vm)(this) }
    val toAccept = vm.missions.filter { it.status == "affectee" }
    if (toAccept.any { it.id != delivery?.id }) item { AcceptedDeliveriesItem(toAccept, delivery, vm) }
    homeQuickAccessItem(vm, screen)
}

@Composable
fun MissionsScreen(vm: AppViewModel) {
    // With no missions at all, the screen shows only the empty state and returns early.
    if (vm.missions.isEmpty()) {
        EmptyState(Icons.Filled.List, "Aucune mission", "Les livraisons qui vous sont affectées apparaîtront ici.")
        return
    }
    // The two lists split the missions: "affectee" ones are to accept, and every other status
    // counts as running.
    val toAccept = vm.missions.filter { it.status == "affectee" }
    val running = vm.missions.filter { it.status != "affectee" }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { MissionsStatsRow(running, toAccept, vm)(this) }
        if (toAccept.isNotEmpty()) {
            item { MissionsToAcceptHeader(toAccept)(this) }
            // The "a" and "r" prefixes keep the two sections' item keys apart.
            items(toAccept.size, key = { "a${toAccept[it].id}" }) { ToAcceptMissionItem(toAccept, vm)(this, it) }
        }
        if (running.isNotEmpty()) {
            item { MissionsRunningHeader(running)(this) }
            items(running.size, key = { "r${running[it].id}" }) { RunningMissionItem(running, vm)(this, it) }
        }
    }
}

/** Distance (km, à vol d'oiseau) de ma position au point de retrait, sinon celle du serveur. */
internal fun poolScreenDistance(vm: AppViewModel, d: Delivery): Double? {
    val me = vm.myPos
    val lat = d.pickup.lat
    val lng = d.pickup.lng
    // If the driver's position or either pickup coordinate is missing, the server distance is
    // used, and it may itself be null.
    if (me == null || lat == null || lng == null) return d.distanceToPickupKm
    val r = Math.toRadians(1.0)
    // This is the haversine formula, with myPos as (latitude, longitude) in degrees and r
    // converting degrees to radians. Two points one degree of latitude apart give 2 × 6371 ×
    // asin(sin 0.5°), about 111.2 km.
    val h = sin((lat - me.first) * r / 2).pow(2) + cos(me.first * r) * cos(lat * r) * sin((lng - me.second) * r / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

/** Bouton « Prendre » d'une livraison du pool. */
class DeliveryDetailsContent(private val vm: AppViewModel, private val d: Delivery, private val canClaim: Boolean) {
    @Composable
    operator fun invoke() {
        // Enabled only when the caller allows claiming and no request is in progress.
        PrimaryButton("Prendre", { vm.claim(d) }, enabled = canClaim && !vm.loading)
    }
}

@Composable
fun PoolScreen(vm: AppViewModel) {
    val reason = vm.profile?.pool?.blockedReason
    // La plus proche d'abord ; sans distance connue, en fin de liste.
    val items = vm.pool.sortedBy { poolScreenDistance(vm, it) ?: Double.MAX_VALUE }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The go-online prompt appears for any driver whose profile is missing or not available.
        if (vm.profile?.isAvailable != true) item { PoolOnlineItem(vm)(this) }
        reason?.let { item { Banner(it, Brand.amber, Brand.amberSoft) } }
        if (items.isEmpty()) item { EmptyState(Icons.Filled.Search, "Aucune livraison disponible", "Le pool est vide pour le moment.") }
        // sortedBy is stable, so deliveries with no distance keep their pool order at the end. A
        // missing blocked reason is passed as an empty string.
        items(items.size, key = { items[it].id }) { PoolScreenItem(items, vm, reason ?: "")(this, it) }
    }
}

@Composable
fun HistoryScreen(vm: AppViewModel) {
    // Filter values are "all", "done" and "failed"; any other value shows the whole history.
    val filter = remember { mutableStateOf("all") }
    val done = vm.history.filter { it.status == "livree" }
    val failed = vm.history.filter { it.status == "echec" }
    val shown = when (filter.value) { "done" -> done; "failed" -> failed; else -> vm.history }
    // Deliveries are grouped by the first ten characters of the delivered, failed or opened time,
    // in that priority. Days sort newest first by string order. A delivery with none of these
    // times lands under an empty key, which sorts last.
    val days = shown.groupBy { (it.deliveredAt ?: it.failedAt ?: it.openedAt ?: "").take(10) }.toSortedMap(reverseOrder())
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { HistoryFilterRowContent(vm, done, failed, filter).invoke(this) }
        if (shown.isEmpty()) item { EmptyState(Icons.Filled.DateRange, "Aucune livraison terminée") }
        // Day headers carry a "day" prefix in their key, which sets them apart from the delivery
        // ids used as row keys.
        days.forEach { (day, list) ->
            item(key = "day$day") { DayHeaderContent(day, list).invoke(this) }
            items(list.size, key = { list[it].id }) { HistoryItemContent(list, vm).invoke(this, it) }
        }
    }
}

@Composable
fun DriverMapScreen(vm: AppViewModel) {
    // Markers are added in order: showrooms in teal, then each mission's pickup in amber and
    // destination in red when both coordinates are known, then the driver's own position as a
    // large purple marker.
    val markers = buildList {
        vm.showrooms.forEach { add(MapMarker(it.lat, it.lng, it.name, it.address, MapColors.TEAL)) }
        vm.missions.forEach { d ->
            if (d.pickup.lat != null && d.pickup.lng != null) add(MapMarker(d.pickup.lat, d.pickup.lng, "Retrait ${d.reference}", d.pickup.name, MapColors.AMBER))
            if (d.destination.lat != null && d.destination.lng != null) add(MapMarker(d.destination.lat, d.destination.lng, "Livraison ${d.reference}", d.destination.name, MapColors.RED))
        }
        vm.myPos?.let { add(MapMarker(it.first, it.second, "Moi", null, MapColors.PURPLE, big = true)) }
    }
    // At most one line, the loaded route.
    val lines = listOfNotNull(vm.route?.let { MapLine(it.shape, MapColors.BLUE) })
    // Height is left unspecified, and the map fills the screen through its modifier instead.
    OsmMap(markers, lines, Dp.Unspecified, Modifier.fillMaxSize())
}
