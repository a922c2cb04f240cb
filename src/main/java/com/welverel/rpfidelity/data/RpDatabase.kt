/*
 * Keeps a loyalty scheme in one SQLite database: users with a points balance and a card code,
 * refuellings that add points, and vouchers bought with points. Recording a refuelling inserts its
 * row and raises the owner's balance in one transaction. Redeeming takes VOUCHER_PUNTI off the
 * balance and adds a voucher row with a fresh code, and validating flips that voucher's used flag
 * once. Every read goes through query, which maps cursor rows to the data classes, and Sessione
 * remembers the logged-in user id between launches.
 */
package com.welverel.rpfidelity.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.content.contentValuesOf
import androidx.core.database.sqlite.transaction

/**
 * A user row without its password; admin is true only where the stored flag is 1.
 */
data class Utente(val id: Long, val nome: String, val email: String, val telefono: String, val card: String, val punti: Int, val admin: Boolean)

/**
 * cliente is the owner's name taken from the join, not an id; data is in epoch milliseconds.
 */
data class Rifornimento(val data: Long, val cliente: String, val litri: Double, val importo: Double, val punti: Int)

/**
 * usato mirrors the stored 0/1 flag; cliente is the owner's name.
 */
data class Voucher(val codice: String, val cliente: String, val valore: Double, val usato: Boolean)

/**
 * Totals over the whole database; punti sums the clients' current balances, so points already
 * spent on vouchers are not counted.
 */
data class Statistiche(val clienti: Int, val rifornimenti: Int, val litri: Double, val euro: Double, val punti: Int, val voucher: Int, val usati: Int)

/** The app's database: users (clients and the admin), refuellings and vouchers. */
class RpDatabase(context: Context) : SQLiteOpenHelper(context, "rpfidelity.db", null, 1) {

    /**
     * The e-mail column compares case-insensitively, so addresses that differ only in case
     * collide. Card is UNIQUE but is filled in after the insert, once the row id is known.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE utenti (id INTEGER PRIMARY KEY, nome TEXT, email TEXT UNIQUE COLLATE NOCASE, password TEXT, " +
                "telefono TEXT, card TEXT UNIQUE, punti INTEGER DEFAULT 0, admin INTEGER)"
        )
        db.execSQL("CREATE TABLE rifornimenti (id INTEGER PRIMARY KEY, utente_id INTEGER, data INTEGER, litri REAL, importo REAL, punti INTEGER)")
        db.execSQL(
            "CREATE TABLE voucher (id INTEGER PRIMARY KEY, utente_id INTEGER, codice TEXT UNIQUE, valore REAL, punti INTEGER, " +
                "data INTEGER, usato INTEGER DEFAULT 0)"
        )
        // The seeded admin has admin = 1 and an empty phone, and gets its card the same way as any
        // client.
        insertUtente(db, "Amministratore", "admin@example.com", "admin", "", 1)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** -1 if the e-mail is taken. */
    private fun insertUtente(db: SQLiteDatabase, nome: String, email: String, password: String, telefono: String, admin: Int) =
        db.insert("utenti", null, contentValuesOf("nome" to nome, "email" to email, "password" to password, "telefono" to telefono, "admin" to admin))
            .also { if (it != -1L) db.execSQL("UPDATE utenti SET card = ? WHERE id = ?", arrayOf<Any>("RP%08d".format(it), it)) }

    /**
     * Reads the row back through utente so the returned record carries the card written after the
     * insert; a taken e-mail gives -1 and so null.
     */
    fun register(nome: String, email: String, password: String, telefono: String): Utente? =
        insertUtente(writableDatabase, nome, email, password, telefono, 0).takeIf { it != -1L }?.let(::utente)

    /**
     * The cursor starts before the first row, so each of the c.count steps moves once and then
     * maps; use closes the cursor, and no rows give an empty list.
     */
    private fun <T> query(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { c -> List(c.count) { c.moveToNext(); row(c) } }

    /**
     * where is pasted into the SQL text, so callers pass fixed fragments there and their values
     * only as args.
     */
    private fun utenti(where: String, vararg args: String) =
        query("SELECT id, nome, email, telefono, card, punti, admin FROM utenti WHERE $where ORDER BY nome", *args) {
            Utente(it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5), it.getInt(6) == 1)
        }

    fun utente(id: Long) = utenti("id = ?", "$id").firstOrNull()

    /**
     * The NOCASE collation on email lets the address match in any case; the password must match
     * exactly.
     */
    fun login(email: String, password: String) = utenti("email = ? AND password = ?", email, password).firstOrNull()

    /**
     * The card is uppercased first, so rp00000007 finds RP00000007; admin rows never match.
     */
    fun cliente(card: String) = utenti("admin = 0 AND card = ?", card.uppercase()).firstOrNull()

    /**
     * ?1 binds the single argument to all three LIKEs; an empty text becomes %% and lists every
     * client.
     */
    fun clienti(text: String) = utenti("admin = 0 AND (nome LIKE ?1 OR email LIKE ?1 OR card LIKE ?1)", "%$text%")

    /** Newest first: one client's, or every client's when utenteId is null. */
    fun rifornimenti(utenteId: Long? = null) = query(
        "SELECT r.data, u.nome, r.litri, r.importo, r.punti FROM rifornimenti r JOIN utenti u ON u.id = r.utente_id " +
            "WHERE ?1 IS NULL OR r.utente_id = ?1 ORDER BY r.data DESC, r.id DESC",
        *listOfNotNull(utenteId?.toString()).toTypedArray(),
    ) { Rifornimento(it.getLong(0), it.getString(1), it.getDouble(2), it.getDouble(3), it.getInt(4)) }

    /**
     * Newest first by row id; serves both one client's list and the lookup of a single code.
     */
    private fun vouchers(where: String, arg: String) = query(
        "SELECT v.codice, u.nome, v.valore, v.usato FROM voucher v JOIN utenti u ON u.id = v.utente_id WHERE $where ORDER BY v.id DESC",
        arg,
    ) { Voucher(it.getString(0), it.getString(1), it.getDouble(2), it.getInt(3) == 1) }

    fun vouchers(utenteId: Long) = vouchers("v.utente_id = ?", "$utenteId")

    /**
     * The code is trimmed and uppercased, so a typed " ab23cdef " finds AB23CDEF.
     */
    fun voucher(codice: String) = vouchers("v.codice = ?", codice.trim().uppercase()).firstOrNull()

    /** 1 point for each whole euro; returns the points. */
    fun registraRifornimento(utenteId: Long, litri: Double, importo: Double) = writableDatabase.transaction {
        // toInt truncates, so 42.90 € gives 42 points and 0.99 € gives none.
        val punti = importo.toInt()
        val data = System.currentTimeMillis()
        insert("rifornimenti", null, contentValuesOf("utente_id" to utenteId, "data" to data, "litri" to litri, "importo" to importo, "punti" to punti))
        // Runs in the same transaction as the insert, so the refuelling row and the balance change
        // commit together or roll back together.
        execSQL("UPDATE utenti SET punti = punti + ? WHERE id = ?", arrayOf<Any>(punti, utenteId))
        punti
    }

    /** Turns VOUCHER_PUNTI points into a voucher; null with fewer points. */
    fun riscattaVoucher(utenteId: Long): Voucher? = writableDatabase.transaction {
        // An unknown id counts as 0 points; returning null from the block still ends the
        // transaction normally.
        if ((utente(utenteId)?.punti ?: 0) < VOUCHER_PUNTI) return@transaction null
        // Draws 8 random characters from CODE_CHARS, again and again, until the code is not yet in
        // the voucher table.
        val codice = generateSequence { List(8) { CODE_CHARS.random() }.joinToString("") }.first { voucher(it) == null }
        // Example: 130 points leave 30, and the new voucher is worth VOUCHER_VALORE.
        execSQL("UPDATE utenti SET punti = punti - ? WHERE id = ?", arrayOf<Any>(VOUCHER_PUNTI, utenteId))
        val data = System.currentTimeMillis()
        insert("voucher", null, contentValuesOf("utente_id" to utenteId, "codice" to codice, "valore" to VOUCHER_VALORE, "punti" to VOUCHER_PUNTI, "data" to data))
        // Read back through the join so the result carries the owner's name and usato false.
        voucher(codice)
    }

    /** False if the voucher is unknown or was used already. */
    fun convalida(codice: String) =
        writableDatabase.update("voucher", contentValuesOf("usato" to 1), "codice = ? AND usato = 0", arrayOf(codice)) == 1

    /** A blank password keeps the old one. */
    fun aggiorna(id: Long, nome: String, telefono: String, password: String) {
        // Only the name, the phone and possibly the password change; e-mail, card, points and the
        // admin flag stay as they are.
        val values = contentValuesOf("nome" to nome, "telefono" to telefono)
        if (password.isNotBlank()) values.put("password", password)
        writableDatabase.update("utenti", values, "id = ?", arrayOf("$id"))
    }

    /**
     * One row of scalar subqueries. TOTAL yields 0.0 on empty tables rather than NULL, and first
     * cannot fail because the select always returns exactly one row.
     */
    fun statistiche() = query(
        "SELECT (SELECT COUNT(*) FROM utenti WHERE admin = 0), (SELECT COUNT(*) FROM rifornimenti), " +
            "(SELECT TOTAL(litri) FROM rifornimenti), (SELECT TOTAL(importo) FROM rifornimenti), " +
            "(SELECT TOTAL(punti) FROM utenti WHERE admin = 0), (SELECT COUNT(*) FROM voucher), " +
            "(SELECT COUNT(*) FROM voucher WHERE usato = 1)",
    ) { Statistiche(it.getInt(0), it.getInt(1), it.getDouble(2), it.getDouble(3), it.getInt(4), it.getInt(5), it.getInt(6)) }.first()

    companion object {
        // Cost of one voucher in points, paired with its value in euro below.
        const val VOUCHER_PUNTI = 100
        const val VOUCHER_VALORE = 5.0
        // Each voucher code is 8 characters picked from these 32.
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

/** The logged-in user's id, kept in SharedPreferences: the app reopens on Dashboard until logout. */
object Sessione {
    private fun prefs(context: Context) = context.getSharedPreferences("sessione", Context.MODE_PRIVATE)

    /**
     * 0 stands for no session, so only positive ids come back.
     */
    fun utenteId(context: Context) = prefs(context).getLong("utente_id", 0).takeIf { it > 0 }

    /**
     * null is stored as 0, which utenteId reads as logged out; apply writes in the background.
     */
    fun salva(context: Context, id: Long?) = prefs(context).edit().putLong("utente_id", id ?: 0).apply()
}
