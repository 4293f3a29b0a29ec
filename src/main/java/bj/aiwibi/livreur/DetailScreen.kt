/*
 * Shows one delivery to the driver and turns its server-sent action list into buttons that call
 * the view model. DetailScreen reads the delivery and view model state. It draws the status, key
 * figures, an optional route map, addresses with navigation and call buttons, and a timeline. Two
 * local flags swap the action buttons for ReasonForm or CompleteForm. CompleteForm gathers an OTP,
 * a signer name, a camera thumbnail as JPEG and a drawn signature. SignaturePad stores the
 * signature in a fixed 600 × 240 space, so signaturePng can render it as a PNG at that size
 * without scaling.
 */
package bj.aiwibi.livreur

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream

/** Ouvre le guidage vers le retrait ([toPickup]) ou la destination, dans l'appli choisie (AppState.navApp). */
internal fun deliveryLocationAction(context: Context, lat: Double?, lng: Double?, toPickup: Boolean, delivery: Delivery): Any? {
    // The text fallback for the pickup joins name, address and city; for the destination it joins
    // only address and city. Null parts are dropped.
    val place = if (toPickup) listOfNotNull(delivery.pickup.name, delivery.pickup.address, delivery.pickup.city)
        else listOfNotNull(delivery.destination.address, delivery.destination.city)
    // Coordinates are used only when both are present, e.g. lat 1.5 and lng 2.5 give "1.5,2.5".
    // Otherwise the joined address is URL-encoded so its commas and spaces survive inside the
    // query.
    val target = if (lat != null && lng != null) "$lat,$lng" else Uri.encode(place.joinToString(", "))
    // "google" and "waze" build those apps' links, and Waze takes coordinates as ll and text as q.
    // Any other value, including null, builds a geo: URI that lets the system pick a map app.
    val uri = when (AppState.navApp) {
        "google" -> "google.navigation:q=$target"
        "waze" -> if (lat != null && lng != null) "https://waze.com/ul?ll=$target&navigate=yes" else "https://waze.com/ul?q=$target&navigate=yes"
        else -> "geo:0,0?q=$target"
    }
    // NEW_TASK lets a non-Activity context start the intent. If no app handles it, the exception
    // is caught and the result is false instead of a crash.
    return runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
}

/**
 * Reformats a timestamp shaped "YYYY-MM-DDThh:mm…" by fixed positions into "DD/MM hh:mm". Null, or
 * anything shorter than 16 characters, gives null, which hides that timeline step.
 */
private fun timeOf(at: String?) = at?.takeIf { it.length >= 16 }?.let { "${it.substring(8, 10)}/${it.substring(5, 7)} ${it.substring(11, 16)}" }

@Composable
fun DetailScreen(vm: AppViewModel, d: Delivery) {
    val context = LocalContext.current
    // Both form flags are keyed on the delivery id, so opening another delivery starts on the
    // action buttons rather than a half-filled form.
    var reasonFor by remember(d.id) { mutableStateOf<String?>(null) }
    var completing by remember(d.id) { mutableStateOf(false) }
    val (fg, bg) = statusTone(d.status, d.isUrgent)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The server's label is shown when present, otherwise the raw status code.
            StatusChip(d.statusLabel ?: d.status, fg, bg)
            if (d.isUrgent) StatusChip("Urgent", Brand.red, Brand.redSoft)
            d.kind?.let { StatusChip(it, Brand.gray, Brand.graySoft) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatTile(fcfa(d.fee), "Gain", Modifier.weight(1f), Brand.success, Brand.successSoft)
            // Distance prefers the distance to pickup, then the route length, then a dash.
            StatTile(d.distanceToPickupKm?.let { "$it km" } ?: d.routeKm?.let { "$it km" } ?: "—", "Distance", Modifier.weight(1f))
            // The ETA of the currently loaded route wins over the delivery's own estimate.
            StatTile(vm.route?.etaMinutes?.let { "$it min" } ?: d.etaMinutes?.let { "$it min" } ?: "—", "Arrivée estimée", Modifier.weight(1f), Brand.blue, Brand.blueSoft)
        }
        // The map appears only once a route is loaded. Each marker needs both latitude and
        // longitude, so a point missing either one is left off.
        vm.route?.let { rt ->
            val markers = listOfNotNull(
                d.pickup.lat?.let { la -> d.pickup.lng?.let { MapMarker(la, it, "Retrait", d.pickup.name, MapColors.AMBER) } },
                d.destination.lat?.let { la -> d.destination.lng?.let { MapMarker(la, it, "Livraison", d.destination.name, MapColors.RED) } },
            )
            OsmMap(markers, listOf(MapLine(rt.shape, MapColors.BLUE)), 240.dp, Modifier, false, false)
        }
        AppCard {
            // Null parts are skipped, and an address with no parts at all shows a dash.
            InfoRow(Icons.Filled.ShoppingCart, "Retrait", listOfNotNull(d.pickup.name, d.pickup.address, d.pickup.city).joinToString(", ").ifBlank { "—" }, Brand.amber, Brand.amberSoft)
            SecondaryButton("Itinéraire vers le retrait", remember(d) { DeliveryLocationAction(context, d.pickup.lat, d.pickup.lng, true, d) }::invoke, icon = Icons.Filled.Place)
            Spacer(Modifier.height(12.dp))
            InfoRow(Icons.Filled.Home, "Livraison", listOfNotNull(d.destination.name, d.destination.address, d.destination.city).joinToString(", ").ifBlank { "—" })
            SecondaryButton("Itinéraire vers le client", remember(d) { DeliveryLocationAction(context, d.destination.lat, d.destination.lng, false, d) }::invoke, icon = Icons.Filled.LocationOn)
            // The call button exists only when the recipient has a phone number.
            d.destination.phone?.let { phone ->
                SecondaryButton("Appeler le destinataire", { CallCenter.ask(d.destination.name, phone) }, icon = Icons.Filled.Call)
            }
        }
        d.instructions?.let {
            AppCard { SectionTitle("Instructions"); Text(it) }
        }
        d.failureReason?.let { Banner("Motif : $it", Brand.red, Brand.redSoft) }
        // Steps keep this fixed order rather than being sorted by time. mapNotNull drops every
        // step whose timestamp is missing or too short to format.
        val steps = listOf(
            "Ouverte" to d.openedAt, "Affectée" to d.assignedAt, "Acceptée" to d.acceptedAt, "Colis retiré" to d.pickedUpAt,
            "En route" to d.startedAt, "Livrée" to d.deliveredAt, "Échec" to d.failedAt,
        ).mapNotNull { (label, at) -> timeOf(at)?.let { label to it } }
        // With no dated step, the whole Chronologie section is hidden.
        if (steps.isNotEmpty()) {
            SectionTitle("Chronologie")
            AppCard {
                steps.forEach { (label, at) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(at, color = Brand.primary, fontWeight = FontWeight.Bold)
                        Text(label)
                    }
                }
            }
        }
        SecondaryButton("Écrire à la logistique", { vm.openPage(Page.MESSAGES, d) }, icon = Icons.Filled.Email)
        // The reason and the delivery forms open in place of the action buttons.
        val asking = reasonFor
        // The delegated state is copied into asking so the when can smart-cast it to non-null. A
        // reason form takes priority over the delivery form, which takes priority over the
        // buttons. With neither form open, each server action key becomes one button in list
        // order, and a key not handled draws nothing. Buttons that call the view model are
        // disabled while vm.loading is true, and claim also stays enabled unless canClaim is
        // explicitly false.
        when {
            // The title falls back to the raw action key when ACTION_LABELS has no entry for it.
            asking != null -> ReasonForm(ACTION_LABELS[asking] ?: asking, { reasonFor = null }) { reason ->
                reasonFor = null
                // The form is closed before the call. "reject" and "release" go to their own
                // methods; the only other key set here is "fail", which records a failure.
                when (asking) { "reject" -> vm.reject(d, reason); "release" -> vm.release(d, reason); else -> vm.fail(d, reason) }
            }
            // The form leaves composition as soon as Valider is pressed, so its typed values are
            // discarded once handed over.
            completing -> CompleteForm(d, { completing = false }) { otp, signedBy, photo, signature ->
                completing = false
                // otp is empty when the delivery needs none; photo and signature may each be null.
                vm.complete(d, otp, signedBy, photo, signature)
            }
            else -> d.actions.forEach { a ->
                when (a) {
                    "reject", "release", "fail" -> SecondaryButton(ACTION_LABELS[a] ?: a, { reasonFor = a })
                    "complete" -> PrimaryButton("Livrer", { completing = true }, enabled = !vm.loading)
                    "claim" -> PrimaryButton("Prendre", { vm.claim(d) }, enabled = !vm.loading && d.canClaim != false)
                    "accept" -> PrimaryButton(ACTION_LABELS[a] ?: a, { vm.accept(d) }, enabled = !vm.loading)
                    "pickup" -> PrimaryButton(ACTION_LABELS[a] ?: a, { vm.pickup(d) }, enabled = !vm.loading)
                    "start" -> PrimaryButton(ACTION_LABELS[a] ?: a, { vm.start(d) }, enabled = !vm.loading)
                    "arrive" -> PrimaryButton(ACTION_LABELS[a] ?: a, { vm.arrive(d) }, enabled = !vm.loading)
                }
            }
        }
    }
}

/**
 * Asks for a free-text reason capped at 300 characters. Confirmer stays disabled until something
 * other than whitespace is typed, and it passes the trimmed text, so onConfirm never receives a
 * blank reason.
 */
@Composable
private fun ReasonForm(title: String, onCancel: () -> Unit, onConfirm: (String) -> Unit) {
    var reason by remember { mutableStateOf("") }
    AppCard {
        SectionTitle(title)
        OutlinedTextField(reason, { reason = it.take(300) }, label = { Text("Motif") }, modifier = Modifier.fillMaxWidth())
        Row {
            TextButton(onCancel) { Text("Annuler") }
            TextButton({ onConfirm(reason.trim()) }, enabled = reason.isNotBlank()) { Text("Confirmer") }
        }
    }
}

/**
 * Collects proof of delivery and passes the otp, the signer name, JPEG photo bytes and PNG
 * signature bytes to onConfirm. Every field is remembered only while the form stays shown.
 */
@Composable
private fun CompleteForm(d: Delivery, onCancel: () -> Unit, onConfirm: (String, String, ByteArray?, ByteArray?) -> Unit) {
    var otp by remember { mutableStateOf("") }
    var signedBy by remember { mutableStateOf("") }
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    // Each stroke is an immutable list of points in pad units. The state list triggers a redraw
    // when a stroke is added, replaced or cleared.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // TakePicturePreview returns a small Bitmap, or null when the user backs out, in which case
    // any earlier photo is kept. The bitmap is stored as JPEG at quality 85.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp?.let { photo = ByteArrayOutputStream().also { out -> it.compress(Bitmap.CompressFormat.JPEG, 85, out) }.toByteArray() }
    }
    AppCard {
        SectionTitle("Livrer ${d.reference}")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The OTP field exists only when required. It keeps digits only, at most 8, so typing
            // "12-34" leaves "1234".
            if (d.requiresOtp) OutlinedTextField(otp, { otp = it.filter(Char::isDigit).take(8) }, label = { Text("Code OTP du client") }, singleLine = true)
            OutlinedTextField(signedBy, { signedBy = it.take(100) }, label = { Text("Signé par") }, singleLine = true)
            // launch is wrapped because it throws when no camera app can take the request. The
            // label changes once a photo is stored.
            SecondaryButton(if (photo == null) "Photo de preuve" else "Photo prise ✓", { runCatching { camera.launch(null) } })
            Text("Signature", style = MaterialTheme.typography.labelMedium)
            SignaturePad(strokes)
            if (strokes.isNotEmpty()) TextButton({ strokes.clear() }) { Text("Effacer la signature") }
            Row {
                TextButton(onCancel) { Text("Annuler") }
                // The signature is rendered only when at least one stroke exists, otherwise null
                // is sent. Valider needs a non-blank OTP only when the delivery requires one.
                TextButton(
                    { onConfirm(otp, signedBy, photo, if (strokes.isEmpty()) null else signaturePng(strokes)) },
                    enabled = !d.requiresOtp || otp.isNotBlank(),
                ) { Text("Valider") }
            }
        }
    }
}

/**
 * Logical signature space shared by SignaturePad and signaturePng. Strokes are stored in these
 * units whatever the pad's size on screen.
 */
private const val PAD_W = 600f
private const val PAD_H = 240f

/** Zone de signature : chaque trait est une liste de points, en coordonnées de la zone (600 × 240). */
@Composable
private fun SignaturePad(strokes: MutableList<List<Offset>>) {
    Canvas(
        Modifier.fillMaxWidth().height(140.dp).background(Color.White).pointerInput(Unit) {
            // Touch positions are scaled from pixels into pad units. On a pad 1200 pixels wide, sx
            // is 0.5, so a touch at x = 300 is stored as 150. Both factors are read once, when the
            // pointer block starts.
            val sx = PAD_W / size.width
            val sy = PAD_H / size.height
            // A drag start opens a new one-point stroke. Each move replaces the last stroke with a
            // copy plus one point, because the state list notices an element being replaced but
            // not a change inside an element.
            detectDragGestures(
                onDragStart = { strokes.add(listOf(Offset(it.x * sx, it.y * sy))) },
                onDrag = { change, _ -> strokes[strokes.lastIndex] = strokes.last() + Offset(change.position.x * sx, change.position.y * sy) },
            )
        },
    ) {
        // Drawing scales back the other way, so the stored 150 returns to pixel 300 on that same
        // pad. A stroke with a single point draws nothing, since zipWithNext yields no pairs.
        val sx = size.width / PAD_W
        val sy = size.height / PAD_H
        strokes.forEach { s ->
            s.zipWithNext { a, b -> drawLine(Color(0xFF111C2D), Offset(a.x * sx, a.y * sy), Offset(b.x * sx, b.y * sy), 4f, StrokeCap.Round) }
        }
    }
}

/** Rend la signature en PNG. */
private fun signaturePng(strokes: List<List<Offset>>): ByteArray {
    // Renders at exactly 600 × 240 pixels, so stored points need no scaling. It draws a white
    // background with black round strokes 5 pixels wide, then compresses to PNG, for which the
    // quality value has no effect.
    val bmp = Bitmap.createBitmap(PAD_W.toInt(), PAD_H.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply { color = android.graphics.Color.BLACK; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND; isAntiAlias = true }
    strokes.forEach { s -> s.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
    return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}
