/*
 * Drives the supervisor screens end to end against the stub server: the fleet list and a call, the
 * fleet map, assigning and closing deliveries, alerts, the drawer, restoring a session and late
 * replies. Tests change the stub's db inside synchronized(stub), because the stub serves requests
 * on its own threads and locks itself while routing. Each test logs in first, then either waits
 * for text on screen or polls the stub or the view model with until.
 */
package bj.aiwibi.livreur

import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class SupervisorTest : AppTest() {
    /**
     * The stub's app/login looks for the login among drivers first and then among supervisors, so
     * this account opens in supervisor mode.
     */
    private fun loginSupervisor() {
        login("superviseur", "super789")
        waitText("Mode superviseur")
    }

    private fun svVm(): SupervisorViewModel {
        var vm: SupervisorViewModel? = null
        // onActivity runs the block on the main thread; ViewModelProvider on the activity returns
        // the instance already stored for it, so the test reads and drives the same state as the
        // screen.
        scenario!!.onActivity { vm = ViewModelProvider(it)[SupervisorViewModel::class.java] }
        return vm!!
    }

    @Test
    fun fleetListsDriversAndCallsOne() {
        loginSupervisor()
        waitText("Awa Diallo")
        waitText("1/2")
        click("Appeler", substring = false)
        // The tap is expected to leave the driver's name, with the phone number reduced to a plus
        // sign and digits, in CallCenter.pending, and then to show a confirmation.
        assertEquals("Koffi Mensah" to "+22997000001", CallCenter.pending)
        waitText("Appeler Koffi Mensah")
    }

    @Test
    fun mapShowsTheFleetPositions() {
        loginSupervisor()
        click("Carte", substring = false)
        waitText("Actualisation toutes les 5 secondes.")
        // Polls the view model's fleet until two entries carry a latitude; the stub's fleet route
        // copies these from each driver's lat.
        until { svVm().fleet.count { it.lat != null } == 2 }
    }

    @Test
    fun todayDeliveryIsAssignedToADriver() {
        loginSupervisor()
        click("Jour", substring = false)
        waitText("LIV-101")
        click("LIV-110")
        click("Affecter à un livreur")
        waitText("Choisir un livreur")
        click("Awa Diallo")
        // The stub's assign action sets driver_id and moves the status to affectee, and both are
        // checked in the stub's state rather than on screen.
        until { statusOf(110) == "affectee" && delivery(110)["driver_id"].asInt == 2 }
    }

    @Test
    fun poolDeliveryIsClosed() {
        loginSupervisor()
        click("Pool", substring = false)
        click("LIV-104")
        click("Retirer du pool")
        // The stub's close-pool action moves a delivery that is ouverte to a_planifier.
        until { statusOf(104) == "a_planifier" }
    }

    @Test
    fun alertsAreAcknowledgedAndAnswered() {
        // The alert is added before login so that the first fetch already holds it; it carries a
        // driver_id because the stub refuses a reply to an alert that has no driver.
        synchronized(stub) {
            stub.db.getAsJsonArray("alerts").add(JsonObject().apply {
                addProperty("id", 2); addProperty("type", "message"); addProperty("type_label", "Message")
                addProperty("severity", "info"); addProperty("message", "Client absent, que faire ?"); addProperty("status", "open")
                addProperty("driver_id", 1); addProperty("driver", "Koffi Mensah"); addProperty("delivery", "LIV-102")
                addProperty("created_at", "2026-12-17T09:30:00")
            })
        }
        loginSupervisor()
        svVm().selectTab(SvTab.ALERTS)
        click("Prendre en compte")
        until { stub.db.getAsJsonArray("alerts")[0].asJsonObject["status"].asString == "acknowledged" }
        type("Votre réponse", "Rappelez-le dans 10 minutes")
        clickDesc("Répondre")
        // The stub stores a reply as a to_driver message and also marks the alert acknowledged.
        until { stub.db.getAsJsonArray("messages").any { it.asJsonObject["body"].asString == "Rappelez-le dans 10 minutes" } }
    }

    @Test
    fun newAlertIsAnnounced() {
        loginSupervisor()
        val vm = svVm()
        // Waits for the first load, so the alert added below arrives only through refresh and not
        // in the initial list.
        until { vm.alerts.isNotEmpty() }
        synchronized(stub) {
            stub.db.getAsJsonArray("alerts").add(JsonObject().apply {
                addProperty("id", 3); addProperty("type", "sos"); addProperty("type_label", "SOS")
                addProperty("severity", "critical"); addProperty("message", "SOS accident"); addProperty("status", "open")
                addProperty("driver", "Awa Diallo"); addProperty("created_at", "2026-12-17T09:31:00")
            })
        }
        vm.refresh()
        // The expected text joins the alert's type label and its message.
        waitText("SOS : SOS accident")
    }

    @Test
    fun drawerOpensProfileSettingsAndLogsOut() {
        loginSupervisor()
        clickDesc("Menu")
        click("Mon profil")
        waitText("Peut affecter les livraisons")
        clickDesc("Retour")
        clickDesc("Menu")
        click("Paramètres")
        waitText("Affichage")
        clickDesc("Retour")
        clickDesc("Menu")
        click("Se déconnecter")
        waitText("Se connecter")
        // Logging out is expected to clear the stored token as well as return to the login screen.
        assertEquals(null, Session.token)
    }

    @Test
    fun storedSessionReopensAtStart() {
        loginSupervisor()
        // Closing the scenario and launching again checks that a saved session skips the login
        // screen.
        scenario!!.close()
        launch()
        waitText("Mode superviseur")
        waitText("Koffi Mensah")
    }

    @Test
    fun lateRepliesDoNotReopenAClosedDelivery() {
        loginSupervisor()
        val vm = svVm()
        click("Jour", substring = false)
        until { vm.deliveries.isNotEmpty() }
        vm.open(vm.deliveries.first())
        vm.back()
        // The route, then the delivery: both replies come back after the user left.
        repeat(2) { until { Api.client.dispatcher.runningCallsCount() == 0 }; idleMain() }
        assertEquals(null, vm.selected)
        assertEquals(null, vm.route)
    }
}
