package bj.aiwibi.livreur

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Les pays servis, chacun avec l'adresse de son serveur.
 */
object Countries {
    val all = listOf(
        Country("bj", "Bénin", "🇧🇯", "https://bj.server.example/api/v1/"),
        Country("tg", "Togo", "🇹🇬", "https://tg.server.example/api/v1/"),
        Country("ne", "Niger", "🇳🇪", "https://ne.server.example/api/v1/"),
        Country("ci", "Côte d'Ivoire", "🇨🇮", "https://ci.server.example/api/v1/"),
    )

    /**
     * A null or unknown code gives null.
     */
    fun byCode(code: String?): Country? = all.firstOrNull { it.code == code }

    /** Le pays du compte en cours. */
    val current: Country? get() = byCode(Session.country)

    /**
     * Null when the session has no known country; toHttpUrl throws if a baseUrl is malformed.
     */
    fun serverUrl(): HttpUrl? = current?.baseUrl?.toHttpUrl()
}
