/*
 * Builds the admin's screens: recording a refuelling by card, checking and validating a voucher,
 * the refuelling report with its CSV export, the statistics, and the client search with a detail
 * page. All state lives in AdminViewModel; screens collect its flows, call its load or action
 * methods, and show the returned messages. The detail page relies on seleziona having filled
 * dettaglio before navigation.
 */
package com.welverel.rpfidelity.ui.screens.admin

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.welverel.rpfidelity.data.Rifornimento
import com.welverel.rpfidelity.data.Voucher
import com.welverel.rpfidelity.ui.components.*
import com.welverel.rpfidelity.viewmodel.AdminViewModel

/**
 * Shared by the voucher check and the client detail page.
 */
@Composable
private fun VoucherCard(it: Voucher) = RpCard(it.codice, formatEuro(it.valore), it.cliente, if (it.usato) "Già utilizzato" else "Valido")

/**
 * Unlike the client's own list, includes the client's name, since the report covers every client.
 */
@Composable
private fun RifornimentoCard(it: Rifornimento) =
    RpCard(formatData(it.data), it.cliente, "${it.litri} L", formatEuro(it.importo), "+${it.punti} punti")

@Composable
fun RegistraRifornimentoScreen(adminViewModel: AdminViewModel, onOpenDrawer: () -> Unit) = RpScreen("Registra rifornimento", onOpenDrawer) {
    // Values arrive as raw text; AdminViewModel parses the numbers and looks up the card, and its
    // message, success included, shows under the button.
    RpForm(listOf("Card", "Litri", "Importo (€)"), "Registra") { (card, litri, importo) ->
        adminViewModel.registraRifornimento(card, litri, importo)
    }
}

@Composable
fun VerificaVoucherScreen(adminViewModel: AdminViewModel, onOpenDrawer: () -> Unit) {
    val voucher by adminViewModel.voucher.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    RpScreen("Verifica voucher", onOpenDrawer) {
        // A new check clears the last validation message; verifica returns null when the voucher
        // was found, and its card below is then the feedback.
        RpForm(listOf("Codice"), "Verifica") { (codice) -> adminViewModel.verifica(codice).also { message = null } }
        voucher?.let {
            VoucherCard(it)
            // Offered only for an unused voucher; convalida clears the selected voucher, so the
            // card disappears after the tap.
            if (!it.usato) RpButton("Convalida") { message = adminViewModel.convalida() }
        }
        message?.let { Text(it) }
    }
}

@Composable
fun ReportsScreen(adminViewModel: AdminViewModel, onOpenDrawer: () -> Unit) {
    val context = LocalContext.current
    val report by adminViewModel.report.collectAsState()
    // Loads once on entry; the totals below sum whatever list was loaded.
    LaunchedEffect(Unit) { adminViewModel.loadReport() }
    RpScreen("Reports", onOpenDrawer) {
        // Totals are summed here from the loaded rows; litres use the default locale's decimal
        // mark, while formatEuro always uses the Italian one.
        RpCard(
            "Rifornimenti: ${report.size}",
            "Litri: %.2f".format(report.sumOf { it.litri }),
            "Totale: ${formatEuro(report.sumOf { it.importo })}",
        )
        RpButton("Esporta CSV") {
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority is configured to share the folder the file is in.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", adminViewModel.esportaCsv())
            val send = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the chosen app open the content URI.
            context.startActivity(Intent.createChooser(send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Esporta CSV"))
        }
        report.forEach { RifornimentoCard(it) }
    }
}

@Composable
fun StatisticheScreen(adminViewModel: AdminViewModel, onOpenDrawer: () -> Unit) {
    val statistiche by adminViewModel.statistiche.collectAsState()
    // Loads once on entry; until then statistiche is null and nothing is drawn.
    LaunchedEffect(Unit) { adminViewModel.loadStatistiche() }
    RpScreen("Statistiche", onOpenDrawer) {
        statistiche?.run {
            // punti is the clients' current total balance, not all points ever earned.
            RpCard("Clienti: $clienti", "Punti dei clienti: $punti")
            RpCard("Rifornimenti: $rifornimenti", "Litri: %.2f".format(litri), "Incasso: ${formatEuro(euro)}")
            RpCard("Voucher emessi: $voucher", "Voucher utilizzati: $usati")
        }
    }
}

@Composable
fun ClientiScreen(adminViewModel: AdminViewModel, onOpenDrawer: () -> Unit, onClienteDettaglio: () -> Unit) {
    val clienti by adminViewModel.clienti.collectAsState()
    var text by remember { mutableStateOf("") }
    // Re-queries on every change of the text, including the empty text on entry, which lists every
    // client.
    LaunchedEffect(text) { adminViewModel.cerca(text) }
    RpScreen("Clienti", onOpenDrawer) {
        RpField(text, { text = it }, "Cerca per nome, email o card")
        clienti.forEach {
            RpCard(it.nome, it.card, "${it.punti} punti", modifier = Modifier.clickable {
                // seleziona must run before onClienteDettaglio, because the detail screen only
                // reads dettaglio and takes no argument.
                adminViewModel.seleziona(it)
                onClienteDettaglio()
            })
        }
    }
}

@Composable
fun ClienteDettaglioScreen(adminViewModel: AdminViewModel, onBack: () -> Unit) {
    val dettaglio by adminViewModel.dettaglio.collectAsState()
    // Title and body stay empty while dettaglio is null.
    RpScreen(dettaglio?.cliente?.nome.orEmpty(), onBack = onBack) {
        dettaglio?.run {
            RpCard(cliente.email, cliente.telefono, cliente.card, "${cliente.punti} punti")
            Text("Rifornimenti")
            rifornimenti.forEach { RifornimentoCard(it) }
            Text("Voucher")
            vouchers.forEach { VoucherCard(it) }
        }
    }
}
