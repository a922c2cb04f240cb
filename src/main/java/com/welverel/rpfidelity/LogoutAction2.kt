/*
 * Turns logout into a () -> Unit value that keeps its scope, session view model, navigation
 * controller and drawer state from construction.
 */
package com.welverel.rpfidelity

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import com.welverel.rpfidelity.viewmodel.SessionViewModel
import kotlinx.coroutines.CoroutineScope

private class LogoutAction2(
    private val scope: CoroutineScope,
    private val sessionViewModel: SessionViewModel,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : () -> Unit {
    /**
     * No arguments are taken per call, so every call reuses the same four captured references.
     */
    override fun invoke() {
        logout(scope, sessionViewModel, navController, drawerState)
    }
}
