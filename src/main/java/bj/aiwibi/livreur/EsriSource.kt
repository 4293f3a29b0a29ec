/*
 * Serves ArcGIS Online map tiles to osmdroid from a named service layer, as 256-pixel tiles from
 * zoom 0 up to maxZoom.
 */
package bj.aiwibi.livreur

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/** Couche de tuiles ArcGIS Online ([layer] = chemin du service, ex. "World_Imagery"). */
class EsriSource(name: String, layer: String, maxZoom: Int) : OnlineTileSourceBase(
    name, 0, maxZoom, 256, "",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/$layer/MapServer/tile/"),
    "Esri",
) {
    /**
     * ArcGIS REST tiles are addressed as zoom/row/column, so y comes before x here.
     */
    override fun getTileURLString(pMapTileIndex: Long): String =
        "$baseUrl${MapTileIndex.getZoom(pMapTileIndex)}/${MapTileIndex.getY(pMapTileIndex)}/${MapTileIndex.getX(pMapTileIndex)}"
}
