package bj.aiwibi.livreur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun driverLoginOpensTheDriverShell() {
        loginDriver()
        waitText("En un coup d'œil")
        assertEquals("driver", Session.mode)
    }

    @Test
    fun supervisorLoginOpensSupervisorRoot() {
        login("superviseur", "super789")
        waitText("Mode superviseur")
        waitText("Koffi Mensah")
        assertEquals("supervisor", Session.mode)
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() {
        login("koffi", "faux")
        waitText("Identifiant ou mot de passe incorrect.")
        assertNull(Session.token)
    }
}
