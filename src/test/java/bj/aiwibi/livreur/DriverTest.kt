package bj.aiwibi.livreur

import android.content.ComponentName
import bj.aiwibi.livreur.stub.ApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DriverTest : AppTest() {
    @Test
    fun drawerListsThePagesWithUnreadMessagesAndLogsOut() {
        loginDriver()
        clickDesc("Menu")
        waitText("Tableau de bord")
        waitText("Mes gains")
        waitNode(hasText("Messages", substring = false) and hasText("1", substring = false))
        click("Se déconnecter")
        waitText("Se connecter")
        assertEquals(null, Session.token)
    }

    @Test
    fun sosIsRecordedAsAnAlert() {
        loginDriver()
        click("SOS")
        waitText("Alerte SOS")
        click("Panne")
        click("Envoyer l'alerte")
        until { stub.db.getAsJsonArray("alerts").any { it.asJsonObject["type"].asString == "sos" } }
        val alert = stub.db.getAsJsonArray("alerts").last().asJsonObject
        assertEquals("SOS panne", alert["message"].asString)
    }

    @Test
    fun goingOnlineStartsTracking() {
        loginDriver()
        compose.onAllNodes(isToggleable())[0].performClick()
        until { stub.db.getAsJsonArray("drivers")[0].asJsonObject["is_available"].asBoolean }
        waitText("En ligne", substring = false)
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, TrackingService::class.java), started.component)
    }

    @Test
    fun missionsTabSplitsToAcceptAndRunning() {
        loginDriver()
        driverVm().selectTab(Tab.MISSIONS)
        waitText("LIV-101")
        waitText("À accepter")
        waitText("En cours")
        waitText("LIV-103")
    }

    @Test
    fun acceptingFromTheDetailMovesTheDelivery() {
        loginDriver()
        driverVm().selectTab(Tab.MISSIONS)
        click("LIV-101")
        click("Accepter", substring = false)
        until { statusOf(101) == "acceptee" }
        waitText("Colis récupéré")
    }

    @Test
    fun rejectAsksForAReason() {
        loginDriver()
        val vm = driverVm()
        until { vm.missions.any { it.id == 101 } }
        vm.open(vm.missions.first { it.id == 101 })
        click("Refuser")
        type("Motif", "Moto en panne")
        click("Confirmer")
        until { statusOf(101) == "a_planifier" }
        assertEquals(null, synchronized(stub) { delivery(101)["driver_id"].takeUnless { it.isJsonNull } })
    }

    @Test
    fun completeChecksTheOtp() {
        loginDriver()
        val vm = driverVm()
        until { vm.missions.any { it.id == 103 } }
        vm.open(vm.missions.first { it.id == 103 })
        click("Livrer", substring = false)
        type("Code OTP", "1111")
        type("Signé par", "Réception")
        click("Valider")
        waitText("Code OTP incorrect.")
        assertEquals("en_route", statusOf(103))
        click("Livrer", substring = false)
        type("Code OTP", "4321")
        click("Valider")
        until { statusOf(103) == "livree" }
    }

    @Test
    fun offlineActionsAreQueuedAndReplayed() {
        loginDriver()
        val vm = driverVm()
        until { vm.missions.any { it.id == 101 } }
        val server = stub.baseUrl
        System.setProperty("livreur.server", "http://127.0.0.1:9/api/v1/")
        vm.accept(vm.missions.first { it.id == 101 })
        waitText("1 action(s) en attente d'envoi : LIV-101")
        assertEquals("acceptee", vm.missions.first { it.id == 101 }.status)
        assertEquals("affectee", statusOf(101))
        assertTrue(Session.queue!!.contains("LIV-101"))
        // The network is back: refresh sends the queue first.
        System.setProperty("livreur.server", server)
        vm.refresh()
        until { statusOf(101) == "acceptee" }
        until { vm.pending.isEmpty() && Session.queue == null }
    }

    @Test
    fun replayDropsARefusedActionAndWaitsForTheNetwork() {
        loginDriver()
        val vm = driverVm()
        until { vm.missions.any { it.id == 101 } }
        val d = vm.missions.first { it.id == 101 }
        val server = stub.baseUrl
        System.setProperty("livreur.server", "http://127.0.0.1:9/api/v1/")
        vm.pickup(d)
        until { vm.pending.size == 1 }
        vm.accept(d)
        until { vm.pending.size == 2 }
        val offline = vm.refresh()
        until { offline.isCompleted }
        assertEquals(listOf("pickup", "accept"), vm.pending.map { it.action })
        // A claim is not queued: it needs the server's word.
        vm.claim(d)
        waitText("Pas de connexion au serveur")
        assertEquals(2, vm.pending.size)
        System.setProperty("livreur.server", server)
        vm.refresh()
        until { vm.pending.isEmpty() && statusOf(101) == "acceptee" }
    }

    @Test
    fun poolSortsByDistanceAndClaims() {
        loginDriver()
        val vm = driverVm()
        vm.setAvailable(true)
        until { stub.db.getAsJsonArray("drivers")[0].asJsonObject["is_available"].asBoolean }
        vm.selectTab(Tab.POOL)
        waitText("LIV-104")
        until { vm.pool.size == 2 }
        click("Prendre", substring = false)
        until { statusOf(104) == "acceptee" }
    }

    @Test
    fun poolAsksToGoOnlineWhileUnavailable() {
        loginDriver()
        driverVm().selectTab(Tab.POOL)
        waitText("Passer en ligne")
        waitText("Passez en ligne pour prendre une livraison.")
    }

    @Test
    fun historyFiltersDoneAndFailed() {
        loginDriver()
        driverVm().selectTab(Tab.HISTORY)
        waitText("Livrées (2)")
        waitText("LIV-107")
        click("Livrées (2)")
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("LIV-107")).fetchSemanticsNodes().isEmpty() }
        waitText("LIV-108")
    }

    @Test
    fun mapTabLoadsShowrooms() {
        loginDriver()
        val vm = driverVm()
        vm.selectTab(Tab.MAP)
        waitText("Vous et vos missions")
        until { vm.showrooms.size == 2 }
    }

    @Test
    fun newMissionIsAnnouncedOnRefresh() {
        loginDriver()
        val vm = driverVm()
        until { vm.missions.isNotEmpty() }
        vm.refresh()
        compose.waitForIdle()
        synchronized(stub) {
            val copy = delivery(110).deepCopy()
            copy.addProperty("id", 111); copy.addProperty("reference", "LIV-111")
            copy.addProperty("status", "affectee"); copy.addProperty("driver_id", 1)
            stub.db.getAsJsonArray("deliveries").add(copy)
        }
        vm.refresh()
        waitText("Nouvelle mission : LIV-111")
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        loginDriver()
        // A restarted server knows no token any more.
        stub.stop()
        stub = ApiStub().start()
        System.setProperty("livreur.server", stub.baseUrl)
        driverVm().refresh()
        waitText("Session expirée, reconnectez-vous.")
        waitText("Se connecter")
    }

    @Test
    fun lateRouteIsNotShownOnAnotherDelivery() {
        loginDriver()
        val vm = driverVm()
        // 102 loads its route; 101, opened before it arrives, has none.
        vm.open(vm.missions.first { it.id == 102 })
        vm.open(vm.missions.first { it.id == 101 })
        until { Api.client.dispatcher.runningCallsCount() == 0 }
        idleMain()
        assertEquals(null, vm.route)
    }
}
