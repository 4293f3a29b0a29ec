/*
 * Supplies the app's colours, most of them as getters that pick a dark or light value by reading
 * dark on each access. dark resolves the theme from AppState.theme and falls back to systemDark,
 * which is Compose state, so composables reading these colours recompose when it changes. The hero
 * gradient is built once from fixed colours and ignores the theme.
 */
package bj.aiwibi.livreur

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Palette de l'application, claire ou sombre. */
object Brand {
    /** Préférence système. AppState.theme "light"/"dark" l'emporte ; sinon on la suit. */
    var systemDark by mutableStateOf(false)
    /**
     * Only the exact strings "dark" and "light" force a theme; any other value defers to
     * systemDark.
     */
    val dark get() = when (AppState.theme) { "dark" -> true; "light" -> false; else -> systemDark }

    /**
     * A getter rather than a stored val, so the colour is recomputed on every read and a theme
     * switch shows at the next access.
     */
    val primary get() = if (dark) Color(0xFF4A90E2) else Color(0xFF1C60A3)
    val primaryDark get() = if (dark) Color(0xFFA9CBF2) else Color(0xFF164E85)
    /**
     * Plain vals such as navy, sky, teal and amber stay the same in both themes.
     */
    val navy = Color(0xFF0B1B33)
    val sky = Color(0xFF7EB6FF)
    /**
     * Soft variants pair a pale tint in light mode with a deep shade in dark mode.
     */
    val primarySoft get() = if (dark) Color(0xFF16314F) else Color(0xFFE6F0FA)
    val teal = Color(0xFF006495)

    val amber = Color(0xFFE8A317)
    val amberSoft get() = if (dark) Color(0xFF3A2D0E) else Color(0xFFFEF3C7)

    /**
     * Strong colours turn lighter in dark mode, for example red goes from 0xFFD92D20 to
     * 0xFFF26B5E.
     */
    val red get() = if (dark) Color(0xFFF26B5E) else Color(0xFFD92D20)
    val redSoft get() = if (dark) Color(0xFF3F1B19) else Color(0xFFFDE8E6)
    val blue get() = if (dark) Color(0xFF38A3E0) else Color(0xFF0369A1)
    val blueSoft get() = if (dark) Color(0xFF0F3149) else Color(0xFFE0F2FE)
    val success get() = if (dark) Color(0xFF4ADE80) else Color(0xFF15803D)
    val successSoft get() = if (dark) Color(0xFF12321F) else Color(0xFFDCFCE7)
    val violet get() = if (dark) Color(0xFFA78BFA) else Color(0xFF7C3AED)
    val violetSoft get() = if (dark) Color(0xFF2A2046) else Color(0xFFEDE9FE)
    val gray get() = if (dark) Color(0xFF94A3B8) else Color(0xFF64748B)
    val graySoft get() = if (dark) Color(0xFF223044) else Color(0xFFE9EEF5)

    val ink get() = if (dark) Color(0xFFE6EDF5) else Color(0xFF111C2D)
    val border get() = if (dark) Color(0xFF2B3B52) else Color(0xFFD5DCE6)
    val background get() = if (dark) Color(0xFF0D1520) else Color(0xFFF1F5F9)
    val surface get() = if (dark) Color(0xFF16212F) else Color.White

    /** Dégradé marine → bleu. */
    val hero = Brush.linearGradient(listOf(Color(0xFF0B1B33), Color(0xFF123C6B), Color(0xFF1C60A3)))
}
