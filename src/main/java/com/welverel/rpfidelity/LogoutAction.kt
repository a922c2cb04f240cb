/*
 * Packages a call to logout as a no-argument function value, so a caller can trigger it without
 * holding the scope, view model, controller or drawer state.
 */
package com.welverel.rpfidelity

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import com.welverel.rpfidelity.viewmodel.SessionViewModel
import kotlinx.coroutines.CoroutineScope

private class LogoutAction(
    private val scope: CoroutineScope,
    private val sessionViewModel: SessionViewModel,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : () -> Unit {
    /**
     * Each call forwards the four constructor values in their declared order.
     */
    override fun invoke() {
        logout(scope, sessionViewModel, navController, drawerState)
    }
}
