package bj.aiwibi.livreur

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Item de la barre de navigation. [center] = bouton central mis en avant. */
data class NavItem(
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
    val badge: Int = 0,
    val badgeColor: Color = Brand.primary,
    val center: Boolean = false,
    val onClick: () -> Unit,
)
