package bj.aiwibi.livreur

import android.graphics.Color

/** Un marqueur (position + libellé). */
data class MapMarker(
    val lat: Double,
    val lng: Double,
    val title: String,
    val subtitle: String? = null,
    val color: Int = Color.BLUE,
    val big: Boolean = false,
)
