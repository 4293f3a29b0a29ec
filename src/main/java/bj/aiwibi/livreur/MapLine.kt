package bj.aiwibi.livreur

import android.graphics.Color

/** Une polyligne [points] = liste de paires [lat, lng]. */
data class MapLine(
    val points: List<List<Double>>,
    val color: Int = Color.BLUE,
    val dashed: Boolean = false,
)
