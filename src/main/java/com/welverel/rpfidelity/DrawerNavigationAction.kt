/*
 * Wraps navigateFromDrawer as a (String) -> Unit value, so a bare route string is enough to
 * trigger drawer navigation.
 */
package com.welverel.rpfidelity

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

private class DrawerNavigationAction(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : (String) -> Unit {
    /**
     * Each call passes the route unchanged, along with the scope, controller and drawer state
     * fixed at construction.
     */
    override fun invoke(route: String) {
        navigateFromDrawer(scope, navController, drawerState, route)
    }
}
