/*
 * Shared Compose building blocks that the screens are assembled from: a frame with a top bar and a
 * scrolling body, the navigation drawer, text fields, forms, cards, and date and euro formatting.
 * RpForm owns the typed values and hands them, in label order, to a callback whose returned string
 * it shows below its button; screens destructure that list. The drawer picks its entries by the
 * user's admin flag and reports taps through onNavigate.
 */
package com.welverel.rpfidelity.ui.components

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.welverel.rpfidelity.data.Utente
import com.welverel.rpfidelity.navigation.Screen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Client drawer entries in display order, each pairing the shown label with its destination.
 */
private val clienteItems = listOf(
    "Dashboard" to Screen.Dashboard,
    "La mia card" to Screen.LaMiaCard,
    "Rifornimenti" to Screen.Rifornimenti,
    "Voucher" to Screen.Voucher,
    "Contatti" to Screen.Contatti,
    "Impostazioni" to Screen.Impostazioni,
    "FAQ" to Screen.Faq,
)

/**
 * Admin entries, used only when the user's admin flag is true; a null user gets the client list.
 */
private val adminItems = listOf(
    "Dashboard" to Screen.Dashboard,
    "Clienti" to Screen.AdminClienti,
    "Registra rifornimento" to Screen.AdminRegistraRifornimento,
    "Verifica voucher" to Screen.AdminVerificaVoucher,
    "Statistiche" to Screen.AdminStatistiche,
    "Reports" to Screen.AdminReports,
    "Impostazioni" to Screen.Impostazioni,
    "FAQ" to Screen.Faq,
)

/**
 * A null user shows an empty name and the client entries; an entry is marked selected when its
 * route equals currentRoute.
 */
@Composable
fun RpDrawerContent(user: Utente?, currentRoute: String?, onNavigate: (String) -> Unit, onLogout: () -> Unit) {
    // The admin's items outgrow a small screen.
    ModalDrawerSheet(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Text(user?.nome.orEmpty(), Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
        (if (user?.admin == true) adminItems else clienteItems).forEach { (label, screen) ->
            NavigationDrawerItem({ Text(label) }, screen.route == currentRoute, { onNavigate(screen.route) })
        }
        // Logout comes after the role's entries and is never marked selected.
        NavigationDrawerItem({ Text("Esci") }, false, onLogout)
    }
}

/** Every screen's frame: the top bar (title, menu icon or back arrow), then a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RpScreen(
    title: String,
    onOpenDrawer: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bar uses primary as its container colour, scrolled or not, and onPrimary for the
    // navigation icon, the title and the actions.
    val colors = MaterialTheme.colorScheme
    // Scaffold's insets are applied before scrolling and the 16 dp margin after it, so the margin
    // scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (onOpenDrawer != null) {
                        // The menu icon wins when both callbacks are given; with neither, no
                        // navigation icon is drawn.
                        IconButton(onOpenDrawer) { Icon(Icons.Filled.Menu, "Menu") }
                    } else if (onBack != null) {
                        IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro") }
                    }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(colors.primary, colors.primary, colors.onPrimary, colors.onPrimary, colors.onPrimary),
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/** A password field hides what is typed. */
@Composable
fun RpField(value: String, onValueChange: (String) -> Unit, label: String) = OutlinedTextField(
    value,
    onValueChange,
    Modifier.fillMaxWidth(),
    label = { Text(label) },
    visualTransformation = if ("password" in label.lowercase()) PasswordVisualTransformation() else VisualTransformation.None,
    singleLine = true,
)

/** Text fields and a button; onSubmit gets their values and returns the message to show, if any. */
@Composable
fun RpForm(labels: List<String>, button: String, initial: List<String> = labels.map { "" }, onSubmit: (List<String>) -> String?) {
    // Keyed on initial: an initial list with different contents, such as settings after the user
    // is reloaded, resets the typed values, while an equal list keeps them.
    val values = remember(initial) { initial.toMutableStateList() }
    // Survives recomposition and is replaced on each submit; a null result hides it.
    var message by remember { mutableStateOf<String?>(null) }
    // labels and initial must have the same size, or values[i] goes out of range.
    labels.forEachIndexed { i, label -> RpField(values[i], { values[i] = it }, label) }
    // onSubmit gets a copy, so later typing does not change the list it received.
    RpButton(button) { message = onSubmit(values.toList()) }
    message?.let { Text(it) }
}

@Composable
fun RpButton(text: String, onClick: () -> Unit) = Button(onClick, Modifier.fillMaxWidth()) { Text(text) }

/**
 * A caller's modifier, such as clickable, is chained before fillMaxWidth, so it acts on the
 * full-width card.
 */
@Composable
fun RpCard(vararg lines: String, modifier: Modifier = Modifier) = Card(modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp)) { lines.forEach { Text(it) } }
}

/**
 * Epoch milliseconds to day/month/year and 24-hour time in the device's time zone.
 */
fun formatData(millis: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(Date(millis))

/**
 * The Italian locale uses a decimal comma: 5.0 becomes 5,00 €.
 */
fun formatEuro(euro: Double) = String.format(Locale.ITALY, "%.2f €", euro)
