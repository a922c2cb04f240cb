/*
 * Hosts the app's whole Compose UI: the activity applies a Material theme built from color
 * resources and shows a root composable that owns navigation. The root waits for the session to
 * finish initializing, then wraps a NavHost in a modal drawer and maps each route to its screen,
 * passing the shared view models each screen needs. The nav controller, drawer state and coroutine
 * scope are created once in the root and handed to three top-level helpers that open the drawer,
 * navigate from drawer items, and log out by clearing the back stack and returning to the login
 * screen.
 */
package com.welverel.rpfidelity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.welverel.rpfidelity.navigation.Screen
import com.welverel.rpfidelity.ui.components.RpDrawerContent
import com.welverel.rpfidelity.ui.screens.ContattiScreen
import com.welverel.rpfidelity.ui.screens.DashboardScreen
import com.welverel.rpfidelity.ui.screens.FaqScreen
import com.welverel.rpfidelity.ui.screens.ImpostazioniScreen
import com.welverel.rpfidelity.ui.screens.LaMiaCardScreen
import com.welverel.rpfidelity.ui.screens.LoginScreen
import com.welverel.rpfidelity.ui.screens.RegisterScreen
import com.welverel.rpfidelity.ui.screens.RifornimentiScreen
import com.welverel.rpfidelity.ui.screens.VoucherScreen
import com.welverel.rpfidelity.ui.screens.admin.ClienteDettaglioScreen
import com.welverel.rpfidelity.ui.screens.admin.ClientiScreen
import com.welverel.rpfidelity.ui.screens.admin.RegistraRifornimentoScreen
import com.welverel.rpfidelity.ui.screens.admin.ReportsScreen
import com.welverel.rpfidelity.ui.screens.admin.StatisticheScreen
import com.welverel.rpfidelity.ui.screens.admin.VerificaVoucherScreen
import com.welverel.rpfidelity.viewmodel.AdminViewModel
import com.welverel.rpfidelity.viewmodel.ClienteViewModel
import com.welverel.rpfidelity.viewmodel.SessionViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Single activity: all screens are Compose destinations inside RPFidelityApp, so the activity only
 * installs the theme and content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Only primary, onPrimary, secondary and background come from app color resources;
            // every other color role keeps the lightColorScheme default.
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = colorResource(R.color.rp_navy),
                    onPrimary = colorResource(R.color.rp_white),
                    secondary = colorResource(R.color.rp_orange),
                    background = colorResource(R.color.rp_gray_bg),
                ),
            ) {
                RPFidelityApp()
            }
        }
    }
}

/**
 * Root composable: collects session state, gates rendering on initialization, and builds the
 * drawer plus navigation graph; every destination lambda below closes over the same navController,
 * drawerState and scope.
 */
@Composable
fun RPFidelityApp() {
    val navController = rememberNavController()
    // The three viewModel() calls run here, outside the NavHost, so they resolve against the
    // activity's ViewModelStoreOwner. The resulting instances are passed explicitly to every
    // screen, so all destinations share one instance of each instead of getting per-destination
    // copies.
    val sessionViewModel: SessionViewModel = viewModel()
    val clienteViewModel: ClienteViewModel = viewModel()
    val adminViewModel: AdminViewModel = viewModel()

    val isInitialized by sessionViewModel.initialized.collectAsState()
    val currentUser by sessionViewModel.user.collectAsState()
    // Nothing is drawn until initialization finishes, so the start destination below is chosen
    // from the restored user rather than from the pre-load value.
    if (!isInitialized) return

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost has a current entry; the drawer receives it as is.
    val currentRoute = currentBackStackEntry?.destination?.route
    // Swiping the drawer open works only while a user is logged in, so on Login and Register,
    // where currentUser is null, the drawer cannot be opened by gesture.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = currentUser != null,
        drawerContent = {
            RpDrawerContent(
                user = currentUser,
                currentRoute = currentRoute,
                onNavigate = { route ->
                    navigateFromDrawer(scope, navController, drawerState, route)
                },
                onLogout = {
                    logout(scope, sessionViewModel, navController, drawerState)
                },
            )
        },
    ) {
        // A logged-in user starts on Dashboard and a logged-out one on Login. safeDrawingPadding
        // keeps screen content clear of system bars and cutouts.
        NavHost(
            navController = navController,
            startDestination = if (currentUser != null) Screen.Dashboard.route else Screen.Login.route,
            modifier = Modifier.safeDrawingPadding(),
        ) {
            composable(Screen.Login.route) {
                LoginScreen(
                    sessionViewModel = sessionViewModel,
                    onLoginSuccess = {
                        navController.navigate(Screen.Dashboard.route) {
                            // Login is removed from the stack, so pressing back on Dashboard
                            // leaves the app instead of returning to the login form.
                            popUpTo(Screen.Login.route) { inclusive = true }
                        }
                    },
                    onGoToRegister = { navController.navigate(Screen.Register.route) },
                )
            }

            composable(Screen.Register.route) {
                RegisterScreen(
                    sessionViewModel = sessionViewModel,
                    onRegisterSuccess = {
                        navController.navigate(Screen.Dashboard.route) {
                            // Popping up to Login (inclusive) removes both entries: a stack of
                            // Login, Register becomes just Dashboard, so back cannot reach either
                            // form.
                            popUpTo(Screen.Login.route) { inclusive = true }
                        }
                    },
                    onBack = { navController.popBackStack() },
                )
            }

            // Dashboard is the only screen that both opens the drawer and links directly to the
            // customer and admin screens; it also exposes logout through the same helper the
            // drawer uses.
            composable(Screen.Dashboard.route) {
                DashboardScreen(
                    sessionViewModel = sessionViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                    onLogout = { logout(scope, sessionViewModel, navController, drawerState) },
                    onLaMiaCard = { navController.navigate(Screen.LaMiaCard.route) },
                    onRifornimenti = { navController.navigate(Screen.Rifornimenti.route) },
                    onVoucher = { navController.navigate(Screen.Voucher.route) },
                    onAdminRegistraRifornimento = { navController.navigate(Screen.AdminRegistraRifornimento.route) },
                    onAdminReports = { navController.navigate(Screen.AdminReports.route) },
                    onAdminVerificaVoucher = { navController.navigate(Screen.AdminVerificaVoucher.route) },
                )
            }

            composable(Screen.LaMiaCard.route) {
                LaMiaCardScreen(
                    sessionViewModel = sessionViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.Rifornimenti.route) {
                RifornimentiScreen(
                    clienteViewModel = clienteViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.Voucher.route) {
                VoucherScreen(
                    sessionViewModel = sessionViewModel,
                    clienteViewModel = clienteViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.Contatti.route) {
                ContattiScreen(
                    clienteViewModel = clienteViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.Impostazioni.route) {
                ImpostazioniScreen(
                    sessionViewModel = sessionViewModel,
                    clienteViewModel = clienteViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.Faq.route) {
                FaqScreen(
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.AdminRegistraRifornimento.route) {
                RegistraRifornimentoScreen(
                    adminViewModel = adminViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.AdminReports.route) {
                ReportsScreen(
                    adminViewModel = adminViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.AdminVerificaVoucher.route) {
                VerificaVoucherScreen(
                    adminViewModel = adminViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            composable(Screen.AdminStatistiche.route) {
                StatisticheScreen(
                    adminViewModel = adminViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                )
            }

            // Choosing a client navigates to a route with no arguments, so the detail screen gets
            // only the shared adminViewModel and shows whatever that instance holds.
            composable(Screen.AdminClienti.route) {
                ClientiScreen(
                    adminViewModel = adminViewModel,
                    onOpenDrawer = {
                        openDrawer(keyboardController, focusManager, scope, drawerState)
                    },
                    onClienteDettaglio = { navController.navigate(Screen.AdminClienteDettaglio.route) },
                )
            }

            // No onOpenDrawer here: the detail screen is left only by popping back to the client
            // list.
            composable(Screen.AdminClienteDettaglio.route) {
                ClienteDettaglioScreen(
                    adminViewModel = adminViewModel,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}

/**
 * Hides the soft keyboard and force-clears focus before opening, so a focused text field cannot
 * keep the keyboard on top of the drawer. force = true clears focus even if the focused element
 * would otherwise refuse to give it up.
 */
internal fun openDrawer(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    keyboardController?.hide()
    focusManager.clearFocus(force = true)
    // DrawerState.open suspends while animating, so it runs in the composition's scope; the call
    // returns at once.
    scope.launch { drawerState.open() }
}

/**
 * Handles a drawer item tap: starts closing the drawer and changes destination without waiting for
 * the close animation to finish.
 */
internal fun navigateFromDrawer(
    scope: CoroutineScope,
    navController: NavHostController,
    drawerState: DrawerState,
    route: String,
) {
    scope.launch { drawerState.close() }
    // Dashboard is reached by popping back to its existing entry instead of pushing a new one.
    // Example: Dashboard, Voucher becomes just Dashboard. If no Dashboard entry is on the stack,
    // the pop changes nothing and no navigation happens.
    if (route == Screen.Dashboard.route) {
        navController.popBackStack(Screen.Dashboard.route, inclusive = false)
        return
    }

    navController.navigate(route) {
        // Other destinations pop everything above the graph's start destination, saving the popped
        // screens' state. Example: Dashboard, Voucher, then tapping FAQ gives Dashboard, FAQ.
        // launchSingleTop stops a second copy when the tapped route is already on top, and
        // restoreState brings back state saved for that route by an earlier pop.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Ends the session and returns to the login screen. It is used both by the drawer's logout action
 * and by the Dashboard's.
 */
internal fun logout(
    scope: CoroutineScope,
    sessionViewModel: SessionViewModel,
    navController: NavHostController,
    drawerState: DrawerState,
) {
    scope.launch { drawerState.close() }
    // The session is cleared before navigating. currentUser therefore becomes null and drawer
    // gestures are disabled by the time Login is shown.
    sessionViewModel.logout()
    // Clear the whole back stack before showing the login screen
    navController.navigate(Screen.Login.route) {
        popUpTo(0) { inclusive = true }
    }
}
