/*
 * Wraps a call to lockActivityRestart as a function value taking a Composer and flags. The stored
 * changed and defaults bitmasks go into every call unchanged. Only the composer and changedFlags
 * vary between calls.
 */
package com.dortera.pixelpayclient.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Re-runs a lock screen composable with the arguments it captured when its scope is recomposed.
class LockActivityRestartLambda(
    val icon: ImageVector,
    val bg: Color,
    val tint: Color,
    val title: String,
    val subtitle: String,
    val content: @Composable () -> Unit,
    val onClick: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Passes all captured fields, then the caller's composer and flags, and returns whatever
     * lockActivityRestart returns.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        lockActivityRestart(icon, bg, tint, title, subtitle, content, onClick, changed, defaults, composer, changedFlags)
}
