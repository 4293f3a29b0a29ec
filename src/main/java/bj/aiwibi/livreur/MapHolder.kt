package bj.aiwibi.livreur

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/** État mutable attaché à un `MapView` (un seul état par instance de carte). */
internal class MapHolder(val view: MapView) {
    /** Overlays "données", distincts de l'overlay "moi". */
    val data: MutableList<Overlay> = mutableListOf()
    /** Overlay des étiquettes. */
    var labels: TilesOverlay? = null
    /** Overlay "ma position". */
    var me: MyLocationNewOverlay? = null
    /** Dernier cadrage appliqué à la carte. */
    var fitted: Any? = null
    /** Points de la dernière carte dessinée. */
    var lastAll: List<GeoPoint> = emptyList()
}
