/*
 * Shows an osmdroid map inside Compose with coloured dot markers, optional polylines, a switchable
 * street or satellite base layer and floating controls. The MapView and its fixed overlays are
 * built once in a remembered MapHolder, which also keeps the location overlay, the satellite label
 * layer, the per-update data overlays, the last point list and the signature of the last auto-fit.
 * Each AndroidView update swaps the tile source, rebuilds the marker and line overlays from the
 * current lists and refits the camera only when that signature changes. The map is built with a
 * default center and zoom; a disposal effect stops location tracking and detaches the view.
 */
package bj.aiwibi.livreur

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Zoom used when centering on a single point, on the focus argument or on the user's location.
 */
private const val FOCUS_ZOOM = 17.5

/**
 * Base tile source for satellite mode; the update block compares the map's current source against
 * this instance before switching.
 */
private val Satellite = EsriSource("EsriImagery", "World_Imagery", 19)

/**
 * Label tiles drawn as a separate transparent overlay on top of the satellite imagery.
 */
private val SatelliteLabels = EsriSource("EsriLabels", "Reference/World_Boundaries_and_Places", 19)

/**
 * Runs before the MapView is built so the view picks up the user agent and the cache paths under
 * the app cache directory.
 */
private fun configure(ctx: Context) {
    val base = File(ctx.cacheDir, "osm")
    Configuration.getInstance().apply {
        userAgentValue = ctx.packageName
        osmdroidBasePath = base
        osmdroidTileCache = File(base, "tiles")
    }
}

/**
 * Builds the marker icon: a filled circle with a white ring, 60 px across with a 7 px ring when
 * big, otherwise 46 px with a 5 px ring.
 */
private fun dot(color: Int, big: Boolean) =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        setStroke(if (big) 7 else 5, android.graphics.Color.WHITE)
        val dim = if (big) 60 else 46
        setSize(dim, dim)
    }

@Composable
fun OsmMap(
    markers: List<MapMarker>,
    lines: List<MapLine> = emptyList(),
    height: Dp = 260.dp,
    modifier: Modifier = Modifier,
    showControls: Boolean = true,
    showLocation: Boolean = true,
    focus: Pair<Double, Double>? = null,
) {
    val ctx = LocalContext.current
    // Read on every recomposition, so the update block follows the stored map type rather than any
    // local state.
    val useSat = AppState.mapType == "satellite"

    // Built once for this composition slot with no keys, so later changes to showLocation don't
    // add or drop the location overlay.
    val holder = remember {
        configure(ctx)
        val mv = MapView(ctx).apply {
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            controller.setZoom(16.0)
            setMaxZoomLevel(20.0)
            controller.setCenter(GeoPoint(6.37, 2.43))
            isTilesScaledToDpi = true
        }

        val holder = MapHolder(mv)
        mv.overlays += ScaleBarOverlay(mv).apply { setAlignBottom(true); setScaleBarOffset(24, 24) }
        mv.overlays += CompassOverlay(ctx, InternalCompassOrientationProvider(ctx), mv).apply { enableCompass() }
        mv.overlays += RotationGestureOverlay(mv).apply { isEnabled = true }
        // The location overlay is only added when fine location is already granted; otherwise
        // holder.me stays null and the locate button is hidden.
        if (showLocation && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val me = MyLocationNewOverlay(GpsMyLocationProvider(ctx), mv).apply { enableMyLocation() }
            holder.me = me
            mv.overlays += me
        }
        holder
    }
    val mv = holder.view

    // On leaving composition, location updates are stopped and the map detached; the Unit key
    // means this fires only then.
    DisposableEffect(Unit) {
        onDispose {
            holder.me?.disableMyLocation()
            mv.onDetach()
        }
    }

    // Dp.Unspecified means fill all space from the caller; any other height gives a full-width
    // strip of that height.
    val boxModifier = if (height == Dp.Unspecified) Modifier.fillMaxSize() else Modifier.fillMaxWidth().height(height)

    Box(modifier = modifier.then(boxModifier).clipToBounds()) {
        AndroidView(
            factory = {
                mv.apply {
                    // Keep parent scroll containers from stealing map gestures
                    setOnTouchListener { v, _ ->
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                        // Returning false lets the MapView still handle the event after the parent
                        // has been told not to intercept.
                        false
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { map ->
                if (useSat) {
                    // The source is only set when it differs, so recompositions in the same mode
                    // don't reload tiles.
                    if (map.tileProvider.tileSource != Satellite) {
                        map.setTileSource(Satellite)
                    }
                    if (holder.labels == null) {
                        val labels =
                            TilesOverlay(MapTileProviderBasic(map.context, SatelliteLabels), map.context).apply {
                                loadingBackgroundColor = android.graphics.Color.TRANSPARENT
                            }

                        holder.labels = labels
                        // Inserted at index 0 so the labels sit under the scale bar, compass and
                        // data overlays added later.
                        map.overlays.add(0, labels)
                    }
                } else {
                    if (map.tileProvider.tileSource != TileSourceFactory.MAPNIK) {
                        map.setTileSource(TileSourceFactory.MAPNIK)
                    }
                    // Leaving satellite mode removes the label overlay and clears the field, so
                    // returning to satellite builds a fresh one.
                    holder.labels?.let {
                        map.overlays.remove(it)
                        holder.labels = null
                    }
                }

                map.overlays.removeAll(holder.data.toSet())
                holder.data.clear()
                for (line in lines.filter { it.points.size >= 2 }) {
                    // Data overlays are removed and rebuilt on every update; lines with fewer than
                    // two points get no polyline but still count toward the fit points.
                    holder.data +=
                        Polyline().apply {
                            // Each point is read as a pair with latitude at index 0 and longitude
                            // at index 1.
                            setPoints(line.points.map { GeoPoint(it[0], it[1]) })
                            outlinePaint.apply {
                                color = line.color
                                strokeWidth = 11f
                                strokeCap = Paint.Cap.ROUND
                                if (line.dashed) pathEffect = DashPathEffect(floatArrayOf(18f, 14f), 0f)
                            }
                        }
                }

                for (m in markers) {
                    holder.data +=
                        Marker(map).apply {
                            position = GeoPoint(m.lat, m.lng)
                            title = m.title
                            snippet = m.subtitle
                            icon = dot(m.color, m.big)
                            // Centers the dot on its position instead of anchoring at the bottom
                            // as a pin would.
                            setAnchor(0.5f, 0.5f)
                        }
                }

                map.overlays.addAll(holder.data)

                val all = markers.map { GeoPoint(it.lat, it.lng) } + lines.flatMap { l -> l.points.map { GeoPoint(it[0], it[1]) } }

                holder.lastAll = all
                val sig = markers.map { it.title to it.color } to lines.map { it.points.size }
                if (sig != holder.fitted && (all.isNotEmpty() || focus != null)) {
                    // The signature covers marker titles and colours and line point counts only,
                    // so moving a marker without changing those doesn't refit. Example: two
                    // markers gaining a third changes the signature and refits, while identical
                    // lists on a later update leave the user's pan and zoom alone. A non-null
                    // focus takes the place of the fit and animates there over 500 ms.
                    holder.fitted = sig
                    if (focus != null) {
                        map.controller.animateTo(GeoPoint(focus.first, focus.second), FOCUS_ZOOM, 500L)
                    } else {
                        fit(map, all)
                    }
                }
                map.invalidate()
            },
        )

        if (showControls) {
            // Home button refits to the points stored by the latest update, not to the lists
            // captured when this lambda was made.
            val fitAll = { fit(mv, holder.lastAll) }
            val me = holder.me
            Column(
                modifier = Modifier.align(Alignment.TopEnd).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                MapButton(if (useSat) "Plan" else "Satellite") {
                    AppState.chooseMapType(if (useSat) "plan" else "satellite")
                }
                MapButton(icon = Icons.Filled.Home, onClick = fitAll)
                me?.let { l ->
                    MapButton(icon = Icons.Filled.LocationOn) {
                        // Does nothing until the location provider has a fix.
                        l.myLocation?.let { mv.controller.animateTo(it, FOCUS_ZOOM, 600L) }
                    }
                }
                MapButton(icon = Icons.Filled.Add) { mv.controller.zoomIn() }
                MapButton(label = "−") { mv.controller.zoomOut() }
                // Resets rotation so north points up, undoing rotation gestures.
                MapButton("N") { mv.setMapOrientation(0f) }
            }
        } else {
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                MapButton(if (useSat) "Plan" else "Satellite") {
                    AppState.chooseMapType(if (useSat) "plan" else "satellite")
                }
            }
        }
    }
}

/**
 * Two or more points zoom to their bounding box; one point animates to it; an empty list leaves
 * the camera unchanged.
 */
private fun fit(mv: MapView, all: List<GeoPoint>) {
    when {
        // Posted so the zoom runs after layout, when the view has a size; any exception from the
        // fit is caught and dropped.
        all.size >= 2 -> mv.post {
            runCatching {
                // The 1.08 scale adds a margin so edge markers are not on the border.
                mv.zoomToBoundingBox(BoundingBox.fromGeoPoints(all).increaseByScale(1.08f), false)
                // Keeps the fit from zooming out past level 14. Example: points whose box would
                // fit at zoom 12 are shown at 14, so outer points may fall off screen.
                if (mv.zoomLevelDouble < 14.0) mv.controller.setZoom(14.0)
            }
        }
        all.size == 1 -> mv.controller.animateTo(all[0], FOCUS_ZOOM, 500L)
    }
}

@Composable
private fun MapButton(label: String? = null, icon: ImageVector? = null, onClick: () -> Unit) {
    // Single-character labels such as "N" and "−" get the round 42 dp button; longer labels get a
    // pill with padding.
    val isLabel = label != null && label.length > 1
    Box(
        modifier =
            Modifier.shadow(4.dp, CircleShape)
                .clip(if (isLabel) RoundedCornerShape(20.dp) else CircleShape)
                .background(Color.White)
                .border(1.dp, Color(0x22000000), if (isLabel) RoundedCornerShape(20.dp) else CircleShape)
                .clickable(onClick = onClick)
                .then(if (isLabel) Modifier.padding(horizontal = 14.dp, vertical = 9.dp) else Modifier.size(42.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // An icon takes precedence over a label when both are given.
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = Color(0xFF1C60A3))
        } else {
            Text(label ?: "", color = Color(0xFF111C2D), fontWeight = FontWeight.Bold, fontSize = if (label != null && label.length > 1) 13.sp else 20.sp)
        }
    }
}
