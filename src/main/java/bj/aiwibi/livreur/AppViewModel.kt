package bj.aiwibi.livreur

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Actions pouvant être mises en file hors-ligne.
private val QUEUEABLE = setOf("accept", "pickup", "start", "arrive", "reject", "release", "fail")

// Libellés des actions.
internal val ACTION_LABELS = mapOf(
    "claim" to "Prise", "accept" to "Accepter", "pickup" to "Colis récupéré",
    "start" to "Démarrer la course", "arrive" to "Je suis arrivé",
    "reject" to "Refuser", "release" to "Remettre au pool", "fail" to "Échec"
)

// Statut local correspondant à une action.
private val LOCAL_STATUS = mapOf(
    "accept" to "acceptee", "pickup" to "retrait_effectue",
    "start" to "en_route", "arrive" to "arrive"
)

/**
 * Keys match exactly the statuses LOCAL_STATUS can produce.
 */
private val STATUS_LABELS = mapOf(
    "acceptee" to "Acceptée", "retrait_effectue" to "Colis retiré",
    "en_route" to "En route", "arrive" to "Arrivé"
)

/**
 * Unknown statuses yield no actions; complete is offered but never queued offline, being absent
 * from QUEUEABLE.
 */
fun actionsFor(status: String): List<String> = when (status) {
    "affectee" -> listOf("accept", "reject", "release")
    "acceptee" -> listOf("pickup", "release")
    "retrait_effectue" -> listOf("start", "fail")
    "en_route" -> listOf("arrive", "complete", "fail")
    "arrive" -> listOf("complete", "fail")
    else -> emptyList()
}

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Starts logged in only with a stored token in driver mode.
     */
    var loggedIn by mutableStateOf(Session.token != null && Session.mode == "driver")
    var profile by mutableStateOf<DriverProfile?>(null)
    var tab by mutableStateOf(Tab.HOME)
    /** Heure de la dernière synchronisation réussie. */
    var lastSync by mutableStateOf<String?>(null)
    /** Page secondaire ouverte par-dessus le tableau de bord, si elle existe. */
    var page by mutableStateOf<Page?>(null)

    /** Position du livreur. */
    var myPos by mutableStateOf<Pair<Double, Double>?>(null)

    var missions by mutableStateOf<List<Delivery>>(emptyList())
    var pool by mutableStateOf<List<Delivery>>(emptyList())
    var history by mutableStateOf<List<Delivery>>(emptyList())

    var selected by mutableStateOf<Delivery?>(null)

    var loading by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var offline by mutableStateOf(false)
    var route by mutableStateOf<RouteData?>(null)

    // --- file d'actions hors ligne ---
    private val gson = Gson()

    /**
     * Derniers identifiants vus par liste (missions / pool).
     *
     * Une clé absente correspond au premier chargement : rien n'est annoncé.
     */
    private var knownIds: MutableMap<String, Set<Int>> = mutableMapOf()

    // --- messagerie avec la logistique ---
    var chat by mutableStateOf<List<ChatMessage>>(emptyList())
    /** Rattacher le prochain message à cette livraison (null = général). */
    var chatDelivery by mutableStateOf<Delivery?>(null)

    // --- gains ---
    var earnings by mutableStateOf<Earnings?>(null)
    var earningsPeriod by mutableStateOf("week")

    // --- plan de la flotte : les magasins ---
    var showrooms by mutableStateOf<List<MapShowroom>>(emptyList())

    /**
     * Loaded once at construction from Session.queue, so actions queued offline survive an app
     * restart.
     */
    var pending by mutableStateOf(loadQueue())
        private set

    private var poller: Job? = null
    // cadence du suivi : accélérée pendant une livraison en cours
    private var fastTracking = false

    init {
        // Restarts polling when the view model is recreated with an existing driver session.
        if (loggedIn) startSession()
    }

    /** Traite toutes les réponses de l'API en un seul endroit. */
    internal fun <T> handle(r: Result<T>, onOk: (T) -> Unit = {}) {
        when (r) {
            is Result.Ok -> {
                onOk(r.value)
                // A successful result may also carry a message, which is shown after onOk has run.
                r.message?.let { message = it }
            }
            is Result.Err -> {
                message = r.message
                // An unauthorized response ends the session locally.
                if (r.unauthorized) clearSession()
            }
        }
    }

    /**
     * Synchronisation avec repli sur le cache.
     * En cas d'échec SANS réseau (`code` == "NETWORK"), on retombe sur la
     * dernière réponse reçue et on passe en mode hors ligne. Les autres
     * erreurs suivent le chemin normal.
     */
    private inline fun <reified T> handleCached(key: String, r: Result<T>, noinline onOk: (T) -> Unit) {
        when (r) {
            is Result.Ok -> {
                offline = false
                lastSync = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.FRANCE)
                    .format(java.util.Date())
                // The cache is written before onOk runs, so a later NETWORK failure replays
                // exactly this response.
                Session.putCache(key, gson.toJson(r.value))
                onOk(r.value)
            }
            is Result.Err -> if (r.code == "NETWORK") {
                offline = true
                // T is reified so the TypeToken keeps the real generic type, such as
                // List<Delivery>. With no cached entry nothing is called and the current state
                // stays as it is.
                Session.getCache(key)?.let { onOk(gson.fromJson(it, object : TypeToken<T>() {}.type)) }
            } else handle(r, onOk)
        }
    }

    fun login(login: String, password: String, supervisors: SupervisorViewModel) = viewModelScope.launch {
        loading = true
        handle(
            call {
                loginRemote(
                    LoginRequest(
                        login.trim(),
                        password,
                        "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
                        android.os.Build.VERSION.RELEASE,
                        BuildConfig.VERSION_NAME,
                    )
                )
            }
        ) {
            Session.token = it.token
            // The supervisor path leaves loggedIn false and hands the session to
            // SupervisorViewModel.
            if (it.mode == "supervisor" && it.supervisor != null) {
                Session.mode = "supervisor"
                supervisors.openSession(it.supervisor)
            } else {
                Session.mode = "driver"
                profile = it.driver
                loggedIn = true
                startSession()
            }
        }
        loading = false
    }

    private fun startSession() {
        // Cancels any earlier loop so that two pollers never refresh in parallel.
        poller?.cancel()
        poller = viewModelScope.launch {
            realtimeLoop(5_000) { refresh() }
        }
        if (profile?.isAvailable == true) TrackingService.start(getApplication())
    }

    fun refresh() = viewModelScope.launch {
        // on rejoue d'abord ce qui attend le réseau, puis on relit l'état
        if (pending.isNotEmpty()) flushQueue()
        handleCached("profile", call { fetchProfile() }) {
            // un NOUVEAU message de la logistique → vibreur
            if (it.unreadMessages > (profile?.unreadMessages ?: 0)) {
                // When profile is still null the baseline is 0, so any unread count above zero
                // buzzes.
                buzz()
                message = "Nouveau message de la logistique"
            }
            profile = it
        }
        // si la messagerie est ouverte, on y affiche les messages en direct
        if (page == Page.MESSAGES) loadMessages()
        handleCached("missions", call { fetchMissions() }) {
            // Runs before missions is replaced, so old still holds the previous list for the
            // status comparison.
            announceNew("mission", missions, it)
            missions = it
        }
        adaptTracking()
        // la livraison ouverte en cours de trajet recharge son itinéraire
        selected?.let { s ->
            if (s.status == "en_route" || s.status == "retrait_effectue") loadRoute(s)
        }
        // The pool keeps refreshing while the driver is available or the list is non-empty, so
        // pool announcements keep working outside the pool tab.
        if (tab == Tab.POOL || pool.isNotEmpty() || profile?.isAvailable == true) refreshPool()
        if (tab == Tab.HISTORY) refreshHistory()
        if (tab == Tab.MAP) locate()
        // si la livraison ouverte a quitté les listes, on revient à la liste
        // au lieu de garder une fiche périmée
        selected?.let { s ->
            val vanished = missions.none { it.id == s.id } &&
                    pool.none { it.id == s.id } && history.none { it.id == s.id }
            // Reset only for an "ouverte" delivery, outside the history tab and while no action is
            // in flight. A delivery another driver took vanishes from the pool, while one of our
            // own may just be between lists.
            if (vanished && !loading && tab != Tab.HISTORY && s.status == "ouverte") {
                message = "Cette livraison n'est plus disponible."
                selected = null
            }
        }
        // la fiche ouverte suit l'état à jour
        selected?.let { cur ->
            (missions + pool + history).firstOrNull { it.id == cur.id }?.let { selected = it }
        }
    }

    /** Notifie les livraisons apparues depuis le dernier rafraîchissement. */
    private fun announceNew(kind: String, old: List<Delivery>, list: List<Delivery>) {
        // The new id set is stored before the null check, so the first load only records a
        // baseline. With known = {1,2} and list ids {2,3}, only 3 is announced.
        val known = knownIds[kind]
        knownIds[kind] = list.map { it.id }.toSet()
        if (known == null) return
        val fresh = list.filter { it.id !in known }
        if (fresh.isNotEmpty()) {
            buzz()
            val r = fresh.first().reference
            message = if (kind == "mission") "Nouvelle mission : $r" else "Nouvelle livraison disponible : $r"
        } else if (kind == "mission") {
            // annonce un CHANGEMENT d'état d'une livraison réservée
            val changed = list.firstOrNull { d ->
                old.firstOrNull { it.id == d.id }?.let { it.status != d.status } == true
            }
            // Status changes are looked for only when no new id appeared, and only for missions.
            // The first delivery whose status differs from the same id in old is announced.
            changed?.let { message = "${it.reference} : ${it.statusLabel ?: it.status}" }
        }
    }

    /** Vibration (respecte le réglage « vibreur »). */
    private fun buzz() {
        if (!AppState.vibrate) return
        runCatching {
            val vib = getApplication<Application>()
                .getSystemService(android.os.Vibrator::class.java)
            // Pattern: start at once, vibrate 180 ms, pause 120 ms, vibrate 180 ms. -1 means no
            // repeat. Any exception is swallowed so that a failed vibration never interrupts the
            // caller.
            vib?.vibrate(android.os.VibrationEffect.createWaveform(longArrayOf(0, 180, 120, 180), -1))
        }
    }

    fun refreshPool() = viewModelScope.launch {
        handleCached("pool", call { fetchPool() }) {
            announceNew("pool", pool, it)
            pool = it
        }
    }

    fun refreshHistory() = viewModelScope.launch {
        handleCached("history", call { fetchHistory() }) { history = it }
    }

    fun sendMessage(text: String) = viewModelScope.launch {
        sendChatMessage(text)
        loadMessages()
    }

    // ── pages secondaires (par-dessus le tableau de bord) ──

    fun openPage(p: Page, about: Delivery? = null) {
        selected = null
        page = p
        when (p) {
            Page.DASHBOARD -> refresh()
            Page.MESSAGES -> {
                chatDelivery = about
                viewModelScope.launch { loadMessages() }
            }
            Page.EARNINGS -> loadEarnings(earningsPeriod)
            else -> Unit
        }
    }

    private suspend fun loadMessages() {
        handle(call { fetchMessages() }) {
            // message REÇU de la logistique pendant qu'on regarde le fil → vibreur
            if (chat.isNotEmpty() && it.count { m -> m.direction == "to_driver" } >
                chat.count { m -> m.direction == "to_driver" }
            ) buzz()
            chat = it
            // ouvrir les messages vaut lecture
            profile = profile?.copy(unreadMessages = 0)
        }
    }

    fun loadEarnings(period: String) = viewModelScope.launch {
        earningsPeriod = period
        loading = true
        handle(call { fetchEarnings(period) }) { earnings = it }
        loading = false
    }

    fun closePage() {
        page = null
    }

    /** Récupère quelques magasins et la position du livreur pour le plan. */
    fun locate() = viewModelScope.launch {
        // Showrooms are fetched only while the list is empty, so an empty response is fetched
        // again on every call.
        if (showrooms.isEmpty()) {
            handle(call { fetchShowrooms() }) { showrooms = it.showrooms }
        }
        currentLocation(getApplication())?.let { myPos = it.latitude to it.longitude }
        // le trajet de la mission en cours, si aucune fiche n'est ouverte
        if (selected == null) {
            missions.firstOrNull { it.status in setOf("en_route", "retrait_effectue", "arrive", "acceptee") }
                ?.let { loadRoute(it) }
        }
    }

    fun selectTab(t: Tab) {
        page = null // ouvrir un onglet quitte les pages secondaires
        tab = t
        when (t) {
            // position fraîche + liste à jour quand on ouvre les missions
            Tab.POOL -> {
                refreshPool()
                viewModelScope.launch {
                    currentLocation(getApplication())?.let { myPos = it.latitude to it.longitude }
                }
            }
            Tab.HISTORY -> refreshHistory()
            Tab.MAP -> { refresh(); locate() }
            else -> refresh()
        }
    }

    fun setAvailable(online: Boolean) = viewModelScope.launch {
        val loc = currentLocation(getApplication())
        handle(call { postAvailability(online, loc) }) {
            // Tracking starts at the current pace, fast while a delivery is under way.
            if (online) TrackingService.start(getApplication(), fastTracking) else TrackingService.stop(getApplication())
            profile = profile?.copy(isAvailable = it.isAvailable)
        }
    }

    /**
     * Exécute une action sur une livraison, avec la position courante. Sans
     * réseau, les actions admises sont mises en file et appliquées localement ;
     * elles partent dès que la connexion revient.
     */
    private fun act(action: String, d: Delivery, reason: String? = null) = viewModelScope.launch {
        loading = true
        val loc = currentLocation(getApplication())
        val q = QueuedAction(d.id, d.reference, action, reason, loc?.latitude, loc?.longitude, System.currentTimeMillis())
        // Online and offline use the same QueuedAction, so a queued replay sends the position and
        // time of the original tap.
        when (val r = send(q)) {
            is Result.Ok -> {
                r.message?.let { message = it }
                afterAction(r.value)
            }
            is Result.Err -> {
                // Only QUEUEABLE actions are deferred. Anything else, and every non-network error,
                // goes through handle.
                if (r.code == "NETWORK" && action in QUEUEABLE) {
                    enqueue(q)
                    applyLocally(d, action)
                    message = "Hors ligne : « ${ACTION_LABELS[action]} » enregistré, envoi automatique au retour du réseau."
                } else handle(r)
            }
        }
        loading = false
    }

    private suspend fun send(a: QueuedAction): Result<Delivery> =
        call { sendAction(a, PointRequest(a.lat, a.lng)) }

    private fun saveQueue(list: List<QueuedAction>) {
        pending = list
        // An empty queue clears the stored value entirely.
        Session.queue = if (list.isEmpty()) null else gson.toJson(list)
    }

    private fun loadQueue(): List<QueuedAction> =
        Session.queue?.let {
            // Unreadable stored JSON yields an empty queue instead of a crash.
            runCatching { gson.fromJson<List<QueuedAction>>(it, object : TypeToken<List<QueuedAction>>() {}.type) }.getOrNull()
        } ?: emptyList()

    private fun enqueue(a: QueuedAction) = saveQueue(pending + a)

    /** Rejoue la file dans l'ordre. Se remet en attente dès qu'une action échoue
     *  par manque de réseau ; les rejets serveur sont signalés une fois puis écartés. */
    private suspend fun flushQueue() {
        var list = pending
        // Replays in order. On NETWORK the head and everything after it stay queued. A server
        // rejection drops only that action and moves on. Example: with [A, B, C], if B is refused,
        // C is still sent. If B has no network, B and C remain.
        while (list.isNotEmpty()) {
            val head = list.first()
            when (val r = send(head)) {
                is Result.Ok -> {
                    // The queue is saved after each step, so an interruption never resends an
                    // action the server already accepted.
                    list = list.drop(1); saveQueue(list)
                    message = "${head.reference} : « ${ACTION_LABELS[head.action]} » envoyé."
                }
                is Result.Err -> {
                    if (r.code == "NETWORK") return
                    list = list.drop(1); saveQueue(list)
                    message = "${head.reference} : « ${ACTION_LABELS[head.action]} » refusé par le serveur — ${r.message}"
                }
            }
        }
    }

    /** Mise à jour optimiste de la liste des missions. */
    private fun applyLocally(d: Delivery, action: String) {
        // With no LOCAL_STATUS mapping the delivery is removed from missions and its detail view
        // is closed.
        val target = LOCAL_STATUS[action]
        missions = if (target == null) missions.filter { it.id != d.id } else
            missions.map { if (it.id == d.id) it.copy(status = target, statusLabel = STATUS_LABELS[target], actions = actionsFor(target)) else it }
        // The cache is updated too, so the offline fallback in refresh shows the optimistic state
        // and does not revert it.
        Session.putCache("missions", gson.toJson(missions))
        selected = if (target != null) missions.firstOrNull { it.id == d.id } else null
    }

    private fun afterAction(updated: Delivery) {
        // Terminal statuses close the detail view, and any other status keeps the fresh copy open.
        selected = if (updated.status in setOf("livree", "echec", "annulee")) null else updated
        refresh()
        refreshPool()
    }

    // --- actions sur une livraison ---

    fun claim(d: Delivery) = act("claim", d)
    fun accept(d: Delivery) = act("accept", d)
    fun pickup(d: Delivery) = act("pickup", d)
    fun start(d: Delivery) = act("start", d)
    fun arrive(d: Delivery) = act("arrive", d)
    fun reject(d: Delivery, reason: String) = act("reject", d, reason)
    fun release(d: Delivery, reason: String) = act("release", d, reason)
    fun fail(d: Delivery, reason: String) = act("fail", d, reason)

    fun complete(
        d: Delivery,
        otp: String,
        signedBy: String,
        photo: ByteArray?,
        signature: ByteArray? = null,
    ) = viewModelScope.launch {
        loading = true
        val loc = currentLocation(getApplication())
        // On ne transmet que les champs renseignés.
        val fields = buildList {
            // Blank fields are omitted, and kept values are trimmed.
            if (otp.isNotBlank()) add(MultipartBody.Part.createFormData("otp", otp.trim()))
            if (signedBy.isNotBlank()) add(MultipartBody.Part.createFormData("signed_by", signedBy.trim()))
            if (loc != null) {
                add(MultipartBody.Part.createFormData("lat", loc.latitude.toString()))
                add(
                    MultipartBody.Part.createFormData(
                        "lng",
                        loc.longitude.toString()
                    )
                )
            }
            photo?.let {
                add(
                    MultipartBody.Part.createFormData(
                        "photo", "preuve.jpg", it.toRequestBody("image/jpeg".toMediaType())
                    )
                )
            }
            signature?.let {
                add(
                    MultipartBody.Part.createFormData(
                        "signature", "signature.png", it.toRequestBody("image/png".toMediaType())
                    )
                )
            }
        }
        handle(call { completeDelivery(d, fields) }) { afterAction(it) }
        loading = false
    }

    /** Cadence du suivi : accélérée pendant une livraison en cours. */
    private fun adaptTracking() {
        val delivering = missions.any { it.status == "en_route" }
        // The service is restarted only when the pace changes, and only while the driver is
        // available.
        if (delivering != fastTracking) {
            fastTracking = delivering
            if (profile?.isAvailable == true) TrackingService.start(getApplication(), delivering)
        }
    }

    fun loadRoute(d: Delivery) = viewModelScope.launch {
        // A route that arrives after another delivery was opened is not shown on it.
        handle(call { fetchRoute(d) }) { if (selected.let { it == null || it.id == d.id }) route = it }
    }

    fun sos(kind: String, note: String) = viewModelScope.launch {
        val loc = currentLocation(getApplication())
        handle(call { sendSos(kind, note, loc) })
    }

    fun registerPush(token: String) = viewModelScope.launch { registerPushToken(token) }

    fun open(d: Delivery) {
        selected = d
        // Cleared so that the previous delivery's route is never shown on this one.
        route = null
        if (d.status in setOf("acceptee", "retrait_effectue", "en_route", "arrive")) loadRoute(d)
    }

    fun back() {
        selected = null
    }

    fun dismissMessage() {
        message = null
    }

    fun logout() = viewModelScope.launch {
        // The logout call's result is ignored, so the local session is cleared even without
        // network.
        call { fetchLogout() }
        clearSession()
    }

    private fun clearSession() {
        // The poller is cancelled first so that a pending refresh cannot repopulate the cleared
        // state.
        poller?.cancel()
        TrackingService.stop(getApplication())
        Session.token = null
        Session.clearCache()
        loggedIn = false
        profile = null
        missions = emptyList()
        pool = emptyList()
        history = emptyList()
        selected = null
        // Any offline actions not yet sent are discarded with the session.
        saveQueue(emptyList())
        page = null
        chat = emptyList()
        earnings = null
    }
}
