/*
 * Robolectric UI tests for the loyalty app, grouped by role: AccountTest covers login,
 * registration, logout and drawer navigation, ClienteTest the customer screens, and AdminTest the
 * staff tools. Each test first sets up a user through AppTest helpers such as cliente, mario or
 * admin. It then drives the screens by their visible Italian labels with click, type, drawer and
 * see. Results are checked on screen, in recorded intents or in exported files.
 */
package com.welverel.rpfidelity

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class AccountTest : AppTest() {
    @Test
    fun login() {
        start()
        // An empty password must give the fill-all-fields message before a wrong password gives
        // the invalid-credentials one.
        login("admin@example.com", "")
        see("Compila tutti i campi")
        login("admin@example.com", "no")
        see("Credenziali non valide")
        login("admin@example.com", "admin")
        click("Reports")
        see("Esporta CSV")
    }

    @Test
    fun register() {
        start()
        // The same details are registered twice. The first pass succeeds and logs out through the
        // Esci icon so the form can be reached again. On the second pass the reused email is
        // rejected.
        repeat(2) {
            click("Registrati")
            type("Nome", "Mario", "Email", "m@example.com", "Telefono", "3", "Password", "pw")
            click("Registrati")
            if (it == 0) see("Ciao, Mario", "0 punti").also { icon("Esci") }
        }
        see("Email già registrata")
    }

    @Test
    fun logout() {
        admin()
        drawer("Esci")
        login("admin@example.com", "admin")
        icon("Esci")
        // After logging in again and out through the icon, pressing back on the login screen is
        // expected to finish the activity.
        back()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun drawer() {
        admin()
        drawer("Statistiche")
        see("Clienti: 0")
        drawer("Dashboard")
        see("Ciao, Amministratore")
    }
}

class ClienteTest : AppTest() {
    @Test
    fun dashboardAndCard() {
        cliente(120.0)
        // Each entry opens a tile, checks its text and returns. With cliente(120.0) the tiles are
        // expected to show 120 points and card RP00000002.
        mapOf("Rifornimenti" to "+120 punti", "Voucher" to "120 punti", "La mia card" to "RP00000002").forEach {
            click(it.key)
            see(it.value)
            back()
        }
    }

    @Test
    fun rifornimentiNewestFirstAndFaq() {
        val id = cliente().id
        drawer("Rifornimenti")
        see("Nessun rifornimento")
        // The two refuellings are recorded after the empty list was shown. Switching to FAQ and
        // back reloads the list, where the newer 52.5 entry must come first and display as +52
        // points.
        listOf(15.0, 52.5).forEach { db.registraRifornimento(id, 9.0, it) }
        drawer("FAQ")
        see("Come ottengo un voucher?")
        drawer("Rifornimenti")
        assertEquals(listOf("+52 punti", "+15 punti"), texts().filter { it.startsWith("+") })
    }

    @Test
    fun voucherCosts100Points() {
        cliente(152.0)
        drawer("Voucher")
        // Starting from 152 points, the first redemption costs 100 and leaves 52. The second is
        // refused as insufficient, and the voucher that was issued shows as Valido.
        repeat(2) { click("Riscatta voucher") }
        see("Punti insufficienti", "52 punti", "Valido")
    }

    @Test
    fun contatti() {
        cliente()
        drawer("Contatti")
        click("Invia")
        see("Scrivi un messaggio")
        type("Messaggio", "Ciao")
        click("Invia")
        // The mail step is checked through the intent Robolectric recorded as started, not on
        // screen.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals("mailto:info@rpfidelity.it Ciao", "${mail.data} ${mail.getStringExtra(Intent.EXTRA_TEXT)}")
        assertTrue("Mario Rossi (card RP00000002)" in mail.getStringExtra(Intent.EXTRA_SUBJECT)!!)
    }

    @Test
    fun impostazioni() {
        cliente()
        drawer("Impostazioni")
        type("Nome", "Mario Bianchi", "Nuova password", "nuova")
        click("Salva")
        see("Dati salvati", "Mario Bianchi")
        drawer("Esci")
        login("mario@example.com", "nuova")
        see("Ciao, Mario Bianchi")
    }

}

class AdminTest : AppTest() {
    @Test
    fun registraRifornimento() {
        mario()
        admin()
        drawer("Registra rifornimento")
        listOf("RP00000099 1 Card non trovata", "RP00000002 x Dati non validi", "RP00000002 52.50 Registrati 52 punti a Mario Rossi").forEach {
            // limit = 3 keeps the spaces inside the expected message. Only the third row is valid,
            // so exactly one refuelling must be stored.
            val (card, importo, message) = it.split(" ", limit = 3)
            type("Card", card, "Litri", "30", "Importo (€)", importo)
            click("Registra")
            see(message)
        }
        assertEquals(1, db.rifornimenti().size)
    }

    @Test
    fun verificaVoucher() {
        // The customer's 100 points pay for one voucher, whose code is verified, validated, then
        // verified again as already used.
        val codice = db.riscattaVoucher(mario(100.0).id)!!.codice
        admin()
        drawer("Verifica voucher")
        type("Codice", codice)
        click("Verifica")
        see("Valido")
        click("Convalida")
        see("Voucher convalidato")
        click("Verifica")
        see("Già utilizzato")
        type("Codice", "X")
        click("Verifica")
        see("Voucher non trovato")
    }

    @Test
    fun reports() {
        mario(52.5)
        admin()
        drawer("Reports")
        see("Totale: 52,50 €")
        click("Esporta CSV")
        // The started intent carries the sharing intent in EXTRA_INTENT, so the CSV type is read
        // from the inner one.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/csv", send.type)
        // One refuelling of 52.5 must yield a two-line CSV file.
        assertEquals(2, File(app.cacheDir, "reports/rifornimenti.csv").readLines().size)
    }

    @Test
    fun statistiche() {
        // 130 points minus one 100-point voucher leaves the 30 expected below.
        db.riscattaVoucher(mario(130.0).id)
        admin()
        drawer("Statistiche")
        see("Clienti: 1", "Punti dei clienti: 30", "Voucher emessi: 1")
    }

    @Test
    fun clienti() {
        mario()
        admin()
        drawer("Clienti")
        // A search by card number should list Mario Rossi, and the back icon must return to the
        // search screen.
        type("Cerca per nome, email o card", "RP00000002")
        click("Mario Rossi")
        see("mario@example.com")
        icon("Indietro")
        see("Cerca per nome, email o card")
    }
}
