package bj.aiwibi.livreur

import android.Manifest
import android.content.Intent
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PagesTest : AppTest() {
    @Test
    fun dashboardShowsFiguresAndSuccessRate() {
        loginDriver()
        click("Tableau de bord")
        waitText("Taux de réussite")
        waitText("66 %")
        waitText("2 livraison(s) réussie(s) au total · 1 échec(s)")
    }

    @Test
    fun earningsFollowThePeriodAndExportAPdf() {
        loginDriver()
        click("Mes gains")
        waitText("5 500 FCFA")
        click("Aujourd'hui", substring = false)
        until { driverVm().earnings?.period == "day" }
        assertEquals(2000.0, driverVm().earnings!!.total, 0.0)
        click("Exporter en PDF")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val pdf = earningsPdf(app, driverVm().earnings!!).readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-1.4"))
        assertTrue(pdf.contains("(Total : 2 000 FCFA"))
    }

    @Test
    fun messagesAreReadAndSent() {
        loginDriver()
        click("Messages", substring = false)
        waitText("le client de LIV-102 attend avant midi")
        until { !stub.db.getAsJsonArray("messages")[0].asJsonObject["read_at"].isJsonNull }
        assertEquals(0, driverVm().profile!!.unreadMessages)
        type("Votre message", "a")
        clickDesc("Envoyer")
        type("Votre message", "Bien reçu, merci")
        clickDesc("Envoyer")
        until { stub.db.getAsJsonArray("messages").size() == 2 }
        assertEquals("Bien reçu, merci", stub.db.getAsJsonArray("messages")[1].asJsonObject["body"].asString)
    }

    @Test
    fun profileShowsTheDriver() {
        loginDriver()
        click("Mon profil")
        waitText("AB-1234-RB")
        waitText("Cotonou Centre")
    }

    @Test
    fun settingsChangeTheThemeAndThePin() {
        loginDriver()
        driverVm().openPage(Page.SETTINGS)
        click("Sombre")
        assertEquals("dark", AppState.theme)
        assertEquals("dark", Session.theme)
        type("Nouveau code", "1234")
        click("Enregistrer le code")
        assertEquals(pinHash("1234"), Session.pinHash)
        waitText("Vérifier maintenant")
    }

    @Test
    fun lockScreenAfterFiveMinutesAwayTakesThePin() {
        loginDriver()
        Session.pinHash = pinHash("2468")
        scenario!!.moveToState(Lifecycle.State.CREATED)
        Session.putLong("last_stop", System.currentTimeMillis() - AppState.LOCK_AFTER_MS - 1000)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitText("Application verrouillée")
        type("Code de secours", "1111")
        click("Déverrouiller")
        waitText("Code incorrect.")
        type("Code de secours", "2468")
        click("Déverrouiller")
        waitText("Bonjour Koffi")
        assertEquals(false, AppState.locked)
    }

    @Test
    fun tourRunsOnceAfterTheFirstLogin() {
        Session.putBool("onboarded", false)
        login("koffi", "livreur123")
        waitText("Bienvenue")
        repeat(3) { click("Suivant") }
        click("Terminer")
        waitText("Bonjour Koffi")
        assertTrue(Session.getBool("onboarded", false))
    }

    @Test
    fun callHostPlacesTheCall() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        loginDriver()
        val vm = driverVm()
        until { vm.missions.any { it.id == 101 } }
        vm.open(vm.missions.first { it.id == 101 })
        click("Appeler le destinataire")
        waitText("Appeler Mme Adjovi")
        click("Appeler", substring = false)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+22996000101", call.dataString)
        assertEquals(null, CallCenter.pending)
    }
}
