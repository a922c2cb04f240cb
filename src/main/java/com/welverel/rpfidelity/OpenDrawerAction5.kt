/*
 * Wraps openDrawer as a function value, so the four dependencies it needs are captured once rather
 * than passed at each call.
 */
package com.welverel.rpfidelity

import androidx.compose.material3.DrawerState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

private class OpenDrawerAction5(
    private val keyboardController: SoftwareKeyboardController,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) : () -> Unit {
    /**
     * All four stored fields go to openDrawer as they are, with no checks or changes.
     */
    override fun invoke() {
        openDrawer(keyboardController, focusManager, scope, drawerState)
    }
}
