/*
 * Builds the login, registration and client screens on RpScreen and RpForm, reading the user from
 * SessionViewModel and the client's lists from ClienteViewModel. Form callbacks return the view
 * model's message, and a null message counts as success, which is when the navigation callback
 * runs. Screens showing client lists call load when they enter composition. Actions that change
 * points or profile data then call sessionViewModel.reload, so the shared user record catches up.
 * The dashboard switches its content on the user's admin flag.
 */
package com.welverel.rpfidelity.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welverel.rpfidelity.R
import com.welverel.rpfidelity.ui.components.*
import com.welverel.rpfidelity.viewmodel.ClienteViewModel
import com.welverel.rpfidelity.viewmodel.SessionViewModel

/**
 * Recipient of the contact form's mail, also shown on the contact card.
 */
private const val STAZIONE_EMAIL = "info@rpfidelity.it"

/**
 * The view model returns null only on success, which is when onLoginSuccess runs; otherwise its
 * error stays under the button.
 */
@Composable
fun LoginScreen(sessionViewModel: SessionViewModel, onLoginSuccess: () -> Unit, onGoToRegister: () -> Unit) =
    RpScreen(stringResource(R.string.app_name)) {
        // Destructuring follows the label order, so labels and destructured names must stay
        // aligned.
        RpForm(listOf("Email", "Password"), "Accedi") { (email, password) ->
            sessionViewModel.login(email, password).also { if (it == null) onLoginSuccess() }
        }
        RpButton("Registrati", onGoToRegister)
    }

@Composable
fun RegisterScreen(sessionViewModel: SessionViewModel, onRegisterSuccess: () -> Unit, onBack: () -> Unit) =
    RpScreen("Registrazione", onBack = onBack) {
        // The labels follow register's parameter order; reordering one without the other would
        // swap the values passed.
        RpForm(listOf("Nome", "Email", "Telefono", "Password"), "Registrati") { (nome, email, telefono, password) ->
            sessionViewModel.register(nome, email, telefono, password).also { if (it == null) onRegisterSuccess() }
        }
    }

/**
 * Points show only for clients; admins get shortcuts to three of their tools instead.
 */
@Composable
fun DashboardScreen(
    sessionViewModel: SessionViewModel,
    onOpenDrawer: () -> Unit,
    onLogout: () -> Unit,
    onLaMiaCard: () -> Unit,
    onRifornimenti: () -> Unit,
    onVoucher: () -> Unit,
    onAdminRegistraRifornimento: () -> Unit,
    onAdminReports: () -> Unit,
    onAdminVerificaVoucher: () -> Unit,
) {
    // Collected as state, so the greeting and points redraw whenever login or reload replaces the
    // user.
    val user by sessionViewModel.user.collectAsState()
    // The exit icon calls onLogout directly, next to the drawer's own Esci entry.
    RpScreen("Dashboard", onOpenDrawer, actions = { IconButton(onLogout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "Esci") } }) {
        Text("Ciao, ${user?.nome.orEmpty()}", style = MaterialTheme.typography.titleLarge)
        if (user?.admin == true) {
            RpButton("Registra rifornimento", onAdminRegistraRifornimento)
            RpButton("Reports", onAdminReports)
            RpButton("Verifica voucher", onAdminVerificaVoucher)
        } else {
            Text("${user?.punti ?: 0} punti")
            RpButton("La mia card", onLaMiaCard)
            RpButton("Rifornimenti", onRifornimenti)
            RpButton("Voucher", onVoucher)
        }
    }
}

/**
 * Draws from the session user, not ClienteViewModel, so it needs no load call.
 */
@Composable
fun LaMiaCardScreen(sessionViewModel: SessionViewModel, onOpenDrawer: () -> Unit) {
    val user by sessionViewModel.user.collectAsState()
    RpScreen("La mia card", onOpenDrawer) {
        Image(painterResource(R.drawable.logo_rpfidelity), "Logo", Modifier.size(120.dp).align(Alignment.CenterHorizontally))
        RpCard(user?.nome.orEmpty(), user?.card.orEmpty(), "${user?.punti ?: 0} punti")
    }
}

@Composable
fun RifornimentiScreen(clienteViewModel: ClienteViewModel, onOpenDrawer: () -> Unit) {
    val rifornimenti by clienteViewModel.rifornimenti.collectAsState()
    // The Unit key runs load once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { clienteViewModel.load() }
    RpScreen("Rifornimenti", onOpenDrawer) {
        if (rifornimenti.isEmpty()) Text("Nessun rifornimento")
        // Litres print as Kotlin renders a Double, such as 20.0 L, while the amount goes through
        // formatEuro.
        rifornimenti.forEach { RpCard(formatData(it.data), "${it.litri} L", formatEuro(it.importo), "+${it.punti} punti") }
    }
}

@Composable
fun VoucherScreen(sessionViewModel: SessionViewModel, clienteViewModel: ClienteViewModel, onOpenDrawer: () -> Unit) {
    val user by sessionViewModel.user.collectAsState()
    val vouchers by clienteViewModel.vouchers.collectAsState()
    // Result of the last redemption, kept across recompositions of this screen.
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { clienteViewModel.load() }
    RpScreen("Voucher", onOpenDrawer) {
        Text("${user?.punti ?: 0} punti")
        RpButton("Riscatta voucher") {
            // riscattaVoucher already reloads the voucher list; reload then refreshes the balance
            // shown from the session user.
            message = clienteViewModel.riscattaVoucher()
            sessionViewModel.reload()
        }
        // Shows the fixed rate until a redemption, then the latest result.
        Text(message ?: "100 punti = 5 €")
        vouchers.forEach { RpCard(it.codice, formatEuro(it.valore), if (it.usato) "Utilizzato" else "Valido") }
    }
}

@Composable
fun ContattiScreen(clienteViewModel: ClienteViewModel, onOpenDrawer: () -> Unit) {
    val context = LocalContext.current
    val utente by clienteViewModel.utente.collectAsState()
    LaunchedEffect(Unit) { clienteViewModel.load() }
    RpScreen("Contatti", onOpenDrawer) {
        RpCard("Via Roma 1, Milano", "Tel. 02 1234567", STAZIONE_EMAIL)
        RpForm(listOf("Messaggio"), "Invia") { (messaggio) ->
            if (messaggio.isBlank()) return@RpForm "Scrivi un messaggio"
            // ACTION_SENDTO with a mailto URI addresses the station and is handled by e-mail apps.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$STAZIONE_EMAIL"))
            context.startActivity(
                intent.putExtra(Intent.EXTRA_SUBJECT, "RP Fidelity: ${utente?.nome} (card ${utente?.card})")
                    .putExtra(Intent.EXTRA_TEXT, messaggio)
            )
            // Returning null clears any earlier hint once the mail app has been launched.
            null
        }
    }
}

@Composable
fun ImpostazioniScreen(sessionViewModel: SessionViewModel, clienteViewModel: ClienteViewModel, onOpenDrawer: () -> Unit) {
    val user by sessionViewModel.user.collectAsState()
    RpScreen("Impostazioni", onOpenDrawer) {
        // Rebuilt from the session user; when reload brings different values, RpForm's key changes
        // and the fields reset to them, with the password field empty.
        val initial = listOf(user?.nome.orEmpty(), user?.telefono.orEmpty(), "")
        // The password field starts blank, so saving without typing one keeps the old password;
        // salva always returns a message, so this form never navigates.
        RpForm(listOf("Nome", "Telefono", "Nuova password"), "Salva", initial) { (nome, telefono, password) ->
            clienteViewModel.salva(nome, telefono, password).also { sessionViewModel.reload() }
        }
    }
}

/**
 * The answers restate the point rule and the voucher rate as plain text.
 */
@Composable
fun FaqScreen(onOpenDrawer: () -> Unit) = RpScreen("FAQ", onOpenDrawer) {
    RpCard("Come guadagno punti?", "1 punto per euro speso.")
    RpCard("Come ottengo un voucher?", "Con 100 punti: vale 5 €.")
    RpCard("Come uso un voucher?", "Mostra il codice alla cassa.")
}
