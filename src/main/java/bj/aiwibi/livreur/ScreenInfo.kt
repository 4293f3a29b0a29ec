package bj.aiwibi.livreur

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Dimensions de la fenetre et seuils de mise en page (petit, large, court).
data class ScreenInfo(val width: Dp, val height: Dp) {
    /**
     * Below 360dp is small and 600dp up is wide, so 400dp is neither.
     */
    val small: Boolean get() = width < 360.dp
    val wide: Boolean get() = width >= 600.dp
    /**
     * Height below 560dp counts as short.
     */
    val short: Boolean get() = height < 560.dp
    val contentMax: Dp get() = 760.dp                // largeur max du contenu
}
