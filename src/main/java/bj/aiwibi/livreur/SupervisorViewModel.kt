package bj.aiwibi.livreur

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SupervisorViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * A stored token only restores this screen when the session mode is "supervisor".
     */
    var loggedIn by mutableStateOf(Session.token != null && Session.mode == "supervisor")
    var profile by mutableStateOf<SupervisorProfile?>(null)
    var tab by mutableStateOf(SvTab.FLEET)
    var fleet by mutableStateOf<List<FleetDriver>>(emptyList())
    var deliveries by mutableStateOf<List<SvDelivery>>(emptyList())
    var selected by mutableStateOf<SvDelivery?>(null)
    var loading by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var alerts by mutableStateOf<List<SvAlert>>(emptyList())
    /** Itinéraire de la livraison sélectionnée. */
    var route by mutableStateOf<SvRoute?>(null)

    private var poller: Job? = null

    /** Vrai après la 1re charge des alertes : seules les alertes nouvelles
     *  sont ensuite signalées. */
    private var alertsLoaded = false
    init { if (loggedIn) start() }

    /**
     * On success, any message carried by the result is shown. Any failure is shown, and an
     * unauthorized one also closes the session through clear().
     */
    private fun <T> Result<T>.handle(onOk: (T) -> Unit = {}) {
        when (this) {
            is Result.Ok -> { onOk(value); message?.let { this@SupervisorViewModel.message = it } }
            is Result.Err -> { this@SupervisorViewModel.message = this.message; if (unauthorized) clear() }
        }
    }

    fun login(login: String, password: String) = viewModelScope.launch {
        loading = true
        val req = LoginRequest(
            login.trim(), password,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            Build.VERSION.RELEASE,
            BuildConfig.VERSION_NAME,
        )
        val result = call {
            supervisorService.login(req)
        }
        result.handle { data ->
            Session.token = data.token
            Session.mode = "supervisor"
            profile = data.supervisor
            loggedIn = true
            start()
        }
        loading = false
    }

    /** Ouvre la session sans appel réseau puis rafraîchit ; si le token est
     *  refusé, [clear] ramène à la connexion. */
    fun openSession(p: SupervisorProfile) {
        profile = p
        loggedIn = true
        start()
    }

    private fun start() {
        // Cancels any running loop first, so calling start() again never runs two pollers.
        poller?.cancel()
        poller = viewModelScope.launch {
            // join() makes each poll wait for the previous refresh, so refreshes never overlap.
            realtimeLoop(5000) { refresh().join() }
        }
    }

    fun refresh() = viewModelScope.launch {
        // Profil chargé s'il manque encore.
        if (profile == null) call { supervisorService.me() }.handle { profile = it }
        when (tab) {
            SvTab.FLEET, SvTab.MAP -> call { supervisorService.fleet() }.handle { fleet = it }
            SvTab.TODAY -> loadDeliveries("today")
            SvTab.POOL -> {
                loadDeliveries("pool")
                // On charge aussi la flotte.
                call { supervisorService.fleet() }.handle { fleet = it }
            }
            // Alerts are fetched below for every tab, so this tab needs no extra call.
            SvTab.ALERTS -> Unit
        }
        call { supervisorService.alerts() }.handle { newAlerts ->
            val known = alerts.map { it.id }.toSet()
            // Une alerte dont l'id n'était pas connu = nouvelle, signalée par un message.
            // Seulement pour les rafraîchissements suivants (pas à la 1re charge).
            if (alertsLoaded) {
                // Only the first unknown alert is announced, even if several arrived at once.
                newAlerts.firstOrNull { it.id !in known }?.let { a ->
                    message = "${a.typeLabel} : ${a.message}"
                }
            }
            alerts = newAlerts
            // Set after the first load, so existing alerts are not announced at startup.
            alertsLoaded = true
        }
        // La livraison ouverte et son itinéraire sont rechargés à chaque rafraîchissement.
        selected?.let { current ->
            call { supervisorService.delivery(current.id) }.handle { d ->
                if (selected?.id == d.id) selected = d
            }
            // Compares against the captured id, so a route that arrives after another delivery was
            // opened does not replace that delivery's route.
            call { supervisorService.route(current.id) }.handle { r ->
                if (selected?.id == current.id) route = r
            }
        }
    }

    private suspend fun loadDeliveries(scope: String) {
        // A list that arrives after the tab changed belongs to the old tab and is dropped.
        val from = tab
        call { supervisorService.deliveries(scope) }.handle { if (tab == from) deliveries = it }
    }

    fun selectTab(t: SvTab) {
        tab = t
        // Empties the old tab's list so it is not shown under the new tab until the reload
        // arrives.
        deliveries = emptyList()
        refresh()
    }

    /** Répond à une alerte livreur puis rafraîchit. */
    fun reply(a: SvAlert, body: String) = viewModelScope.launch {
        call { supervisorService.reply(a.id, MessageRequest(body.trim())) }.handle { refresh() }
    }

    /** Accuse réception d'une alerte sans répondre. */
    fun acknowledge(a: SvAlert) = viewModelScope.launch {
        call { supervisorService.acknowledge(a.id) }.handle { refresh() }
    }

    fun open(d: SvDelivery) = viewModelScope.launch {
        selected = d
        // Drops the previous delivery's route until this one's loads.
        route = null
        // Late replies are kept only while this delivery is still the one open.
        call { supervisorService.route(d.id) }.handle { if (selected?.id == d.id) route = it }
        call { supervisorService.delivery(d.id) }.handle { if (selected?.id == d.id) selected = it }
    }
    fun back() { selected = null }

    fun assign(d: SvDelivery, driverId: Int) = viewModelScope.launch {
        loading = true
        call { supervisorService.assign(d.id, AssignRequest(driverId)) }.handle {
            // Closes the detail view once the delivery is handled.
            selected = null
            refresh()
        }
        loading = false
    }

    fun closePool(d: SvDelivery) = viewModelScope.launch {
        loading = true
        call { supervisorService.closePool(d.id) }.handle {
            selected = null
            refresh()
        }
        loading = false
    }

    fun dismissMessage() { message = null }

    fun logout() = viewModelScope.launch {
        call { supervisorService.logout() }
        // The session is cleared locally even when the logout call fails.
        clear()
    }

    private fun clear() {
        poller?.cancel()
        Session.token = null
        loggedIn = false
        profile = null
        fleet = emptyList()
        deliveries = emptyList()
        selected = null
        alerts = emptyList()
        route = null
        alertsLoaded = false
    }
}
