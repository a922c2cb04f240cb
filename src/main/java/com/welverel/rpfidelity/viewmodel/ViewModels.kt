/*
 * Holds the app's state as StateFlows between the database and the screens, and every database
 * call here runs on the calling thread. SessionViewModel owns the logged-in user and writes its id
 * to Sessione. ClienteViewModel reads that id back from Sessione rather than from
 * SessionViewModel, and each of the three view models opens its own RpDatabase helper. Actions
 * return the text a screen shows, with null reserved for a successful login or registration.
 */
package com.welverel.rpfidelity.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.welverel.rpfidelity.data.*
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val CAMPI_VUOTI = "Compila tutti i campi"

/** The logged-in user. Login and register return the error to show, or null. */
class SessionViewModel(application: Application) : AndroidViewModel(application) {
    private val db = RpDatabase(application)
    /**
     * Becomes true at the end of init, once the saved session has been resolved.
     */
    val initialized = MutableStateFlow(false)
    val user = MutableStateFlow<Utente?>(null)

    init {
        // A saved id whose row no longer exists leaves user null.
        user.value = Sessione.utenteId(application)?.let(db::utente)
        initialized.value = true
    }

    /**
     * Saves the id before publishing the user, so a restart finds the same session.
     */
    private fun start(utente: Utente?, error: String): String? {
        if (utente == null) return error
        Sessione.salva(getApplication(), utente.id)
        user.value = utente
        return null
    }

    /**
     * Only the e-mail is trimmed; the password must be typed exactly.
     */
    fun login(email: String, password: String): String? =
        if (email.isBlank() || password.isBlank()) CAMPI_VUOTI else start(db.login(email.trim(), password), "Credenziali non valide")

    /**
     * db.register takes the password before the phone, unlike this method; the password is passed
     * untrimmed.
     */
    fun register(nome: String, email: String, telefono: String, password: String): String? =
        if (listOf(nome, email, telefono, password).any { it.isBlank() }) CAMPI_VUOTI
        else start(db.register(nome.trim(), email.trim(), password, telefono.trim()), "Email già registrata")

    fun reload() {
        // Re-reads the row to pick up point and profile changes; if the row is gone, user becomes
        // null.
        user.value = user.value?.let { db.utente(it.id) }
    }

    fun logout() {
        Sessione.salva(getApplication(), null)
        user.value = null
    }
}

/** The logged-in client's data, loaded when a client screen opens. */
class ClienteViewModel(application: Application) : AndroidViewModel(application) {
    private val db = RpDatabase(application)
    val utente = MutableStateFlow<Utente?>(null)
    val rifornimenti = MutableStateFlow(emptyList<Rifornimento>())
    val vouchers = MutableStateFlow(emptyList<Voucher>())

    fun load() {
        // Without a saved session it returns at once and keeps the previous values.
        val id = Sessione.utenteId(getApplication()) ?: return
        utente.value = db.utente(id)
        rifornimenti.value = db.rifornimenti(id)
        vouchers.value = db.vouchers(id)
    }

    fun riscattaVoucher(): String {
        // Null both without a session and with too few points, so both cases show the same
        // message.
        val voucher = Sessione.utenteId(getApplication())?.let(db::riscattaVoucher)
        // Reloads even on failure, so the voucher list shows any new code first.
        load()
        return if (voucher == null) "Punti insufficienti" else "Voucher ${voucher.codice} creato"
    }

    fun salva(nome: String, telefono: String, password: String): String {
        val id = Sessione.utenteId(getApplication())
        // A blank phone is allowed; only a blank name or a missing session is rejected.
        if (id == null || nome.isBlank()) return CAMPI_VUOTI
        db.aggiorna(id, nome.trim(), telefono.trim(), password)
        load()
        return "Dati salvati"
    }
}

/**
 * Snapshot taken on selection; it is not refreshed when the client's data changes later.
 */
data class Dettaglio(val cliente: Utente, val rifornimenti: List<Rifornimento>, val vouchers: List<Voucher>)

/** The admin's work; the actions return the message to show. */
class AdminViewModel(application: Application) : AndroidViewModel(application) {
    private val db = RpDatabase(application)
    val clienti = MutableStateFlow(emptyList<Utente>())
    val dettaglio = MutableStateFlow<Dettaglio?>(null)
    val voucher = MutableStateFlow<Voucher?>(null)
    val report = MutableStateFlow(emptyList<Rifornimento>())
    val statistiche = MutableStateFlow<Statistiche?>(null)

    fun cerca(text: String) {
        clienti.value = db.clienti(text.trim())
    }

    fun seleziona(cliente: Utente) {
        dettaglio.value = Dettaglio(cliente, db.rifornimenti(cliente.id), db.vouchers(cliente.id))
    }

    fun registraRifornimento(card: String, litri: String, importo: String): String {
        // Accepts a decimal comma: 20,5 parses as 20.5.
        val l = litri.replace(',', '.').toDoubleOrNull()
        val euro = importo.replace(',', '.').toDoubleOrNull()
        // Unparsable text and zero or negative amounts are rejected before the card lookup.
        if (l == null || euro == null || l <= 0 || euro <= 0) return "Dati non validi"
        val cliente = db.cliente(card.trim()) ?: return "Card non trovata"
        // Example: an amount of 42,90 reports 42 points, followed by the client's name.
        return "Registrati ${db.registraRifornimento(cliente.id, l, euro)} punti a ${cliente.nome}"
    }

    fun verifica(codice: String): String? {
        // db.voucher normalizes the code; a miss clears any previously shown voucher.
        voucher.value = db.voucher(codice)
        return if (voucher.value == null) "Voucher non trovato" else null
    }

    fun convalida(): String {
        // False when no voucher is selected or when the database finds it already used.
        val ok = voucher.value?.let { db.convalida(it.codice) } == true
        // Cleared either way, so the next validation needs a new check.
        voucher.value = null
        return if (ok) "Voucher convalidato" else "Già utilizzato"
    }

    fun loadReport() {
        report.value = db.rifornimenti()
    }

    fun loadStatistiche() {
        statistiche.value = db.statistiche()
    }

    /** Writes the report to the cache folder that file_paths shares. */
    fun esportaCsv(): File {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ITALY)
        // Fixed file name, so each export overwrites the previous one.
        val file = File(getApplication<Application>().cacheDir, "reports/rifornimenti.csv")
        file.parentFile?.mkdirs()
        // Semicolon-separated with a header line; numbers are written with Kotlin's dot as the
        // decimal mark.
        file.writeText("data;cliente;litri;importo;punti\n" + db.rifornimenti().joinToString("") {
            "${format.format(Date(it.data))};${it.cliente};${it.litri};${it.importo};${it.punti}\n"
        })
        return file
    }
}
