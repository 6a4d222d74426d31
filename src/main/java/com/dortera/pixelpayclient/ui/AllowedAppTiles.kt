/*
 * Emits one tile per allowed app in a flow row, each launching its package name when clicked.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dortera.pixelpayclient.data.ClientLocalState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.AllowedAppTiles(
    state: ClientLocalState,
    onLaunchAllowedApp: (String) -> Unit
) {
    // Each click lambda is remembered against the callback and app, so it stays the same instance
    // across recompositions.
    state.allowedApps.forEach { app ->
        val onClick = remember(onLaunchAllowedApp, app) { { onLaunchAllowedApp(app.packageName) } }
        AllowedAppTile(app, onClick)
    }
}
