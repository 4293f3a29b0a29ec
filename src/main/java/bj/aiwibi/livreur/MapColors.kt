/*
 * Holds the map overlay palette as ARGB colour ints, parsed from hex strings once, when the object
 * is first used.
 */
package bj.aiwibi.livreur

import android.graphics.Color

/** Palette des overlays. */
internal object MapColors {
    val PURPLE = Color.parseColor("#7C3AED")
    val RED    = Color.parseColor("#DC2626")
    val BLUE   = Color.parseColor("#2563EB")
    val GREEN  = Color.parseColor("#16A34A")
    val AMBER  = Color.parseColor("#F59E0B")
    val GRAY   = Color.parseColor("#9CA3AF")
    val TEAL   = Color.parseColor("#0D9488")
}
