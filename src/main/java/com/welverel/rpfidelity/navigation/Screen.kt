/*
 * Names each destination of the app's navigation graph by a fixed route string. The drawer
 * compares these strings with the current route to mark the selected entry, so each route must
 * stay unique.
 */
package com.welverel.rpfidelity.navigation

/** The NavHost's routes. */
sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Register : Screen("register")
    object Dashboard : Screen("dashboard")
    object LaMiaCard : Screen("la_mia_card")
    object Rifornimenti : Screen("rifornimenti")
    object Voucher : Screen("voucher")
    object Contatti : Screen("contatti")
    object Impostazioni : Screen("impostazioni")
    object Faq : Screen("faq")
    object AdminRegistraRifornimento : Screen("admin_registra_rifornimento")
    object AdminReports : Screen("admin_reports")
    object AdminVerificaVoucher : Screen("admin_verifica_voucher")
    object AdminStatistiche : Screen("admin_statistiche")
    object AdminClienti : Screen("admin_clienti")
    /**
     * Takes no argument: the client to show is whatever AdminViewModel.seleziona stored before
     * navigating here.
     */
    object AdminClienteDettaglio : Screen("admin_cliente_dettaglio")
}
