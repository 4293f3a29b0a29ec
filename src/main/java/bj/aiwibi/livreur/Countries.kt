/*
 * Keeps the fixed list of served countries, each with a code, display name, flag and server base
 * URL, and builds a selection grid from that list. The account's country comes from
 * Session.country through byCode. serverUrl turns that country's baseUrl, or the livreur.server
 * JVM property when it is set, into an HttpUrl. CountryPicker draws the same list in list order
 * and highlights the entry whose code equals selectedCode. It only reports taps through onSelect,
 * so storing the choice is up to the caller.
 */
package bj.aiwibi.livreur

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Les pays servis, chacun avec l'adresse de son serveur.
 */
object Countries {
    /**
     * List order is the display order in CountryPicker: Bénin and Togo form the first row, and
     * Niger and Côte d'Ivoire form the second. byCode returns only the first entry with a given
     * code, so a repeated code would hide any later entry.
     */
    val all = listOf(
        Country("bj", "Bénin", "🇧🇯", "https://bj.server.example/api/v1/"),
        Country("tg", "Togo", "🇹🇬", "https://tg.server.example/api/v1/"),
        Country("ne", "Niger", "🇳🇪", "https://ne.server.example/api/v1/"),
        Country("ci", "Côte d'Ivoire", "🇨🇮", "https://ci.server.example/api/v1/"),
    )

    /**
     * A null or unknown code gives null, because no entry has a null code.
     */
    fun byCode(code: String?): Country? = all.firstOrNull { it.code == code }

    /** Le pays du compte en cours. */
    val current: Country? get() = byCode(Session.country)

    /**
     * Null when the session has no known country; toHttpUrl throws if a baseUrl is malformed.
     * The JVM property livreur.server, when set, stands for the chosen country's server.
     */
    fun serverUrl(): HttpUrl? = current?.let { System.getProperty("livreur.server") ?: it.baseUrl }?.toHttpUrl()
}

/**
 * Grille de sélection du pays, deux pays par ligne.
 */
@Composable
fun CountryPicker(
    selectedCode: String?,
    onSelect: (String) -> Unit,
    enabled: Boolean = true
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("Votre pays", fontWeight = FontWeight.SemiBold)
        // chunked(2) turns the four countries into two rows of two. With an odd count the last row
        // would hold one box, and weight(1f) would stretch it across the full width.
        Countries.all.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { c ->
                    val isSel = c.code == selectedCode
                    // Each box takes an equal share of its row through weight. The clip comes
                    // before the background so the fill follows the rounded corners. Padding comes
                    // last, so the whole box, padding included, is tappable. With enabled false,
                    // taps are ignored but the selection styling still shows.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (isSel) Brand.primarySoft else Brand.surface)
                            .border(
                                BorderStroke(
                                    if (isSel) 2.dp else 1.dp,
                                    if (isSel) Brand.primary else Brand.border
                                ),
                                RoundedCornerShape(14.dp)
                            )
                            .clickable(enabled = enabled) { onSelect(c.code) }
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // isSel drives the selection styling: fill, border width and colour, text
                        // colour and font weight.
                        Text(
                            text = "${c.flag} ${c.name}",
                            color = if (isSel) Brand.primary else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
