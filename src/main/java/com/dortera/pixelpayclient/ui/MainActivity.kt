/*
 * Decides what the app's entry screen shows. If the repository reports the device as locked,
 * either at launch or later, the activity applies lock restrictions, starts the lock monitor
 * service, opens the lock screen and finishes itself. Otherwise it shows setup until the device is
 * registered, then the client home screen. Repository state is collected as Compose state, so a
 * change in registration or lock status recomposes the UI and re-runs the keyed effects. The
 * device-owner and admin flags live in local Compose state and are re-read by hand after the admin
 * request returns or device owner is removed.
 */
package com.dortera.pixelpayclient.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpay.shared.theme.PixelPayTheme
import com.dortera.pixelpayclient.PixelPayClientApp
import com.dortera.pixelpayclient.service.LockMonitorService
import com.dortera.pixelpayclient.worker.StatusPollWorker

class MainActivity : ComponentActivity() {
    /**
     * The cast runs on every access and succeeds only if the manifest's application class is
     * PixelPayClientApp; any other class throws ClassCastException.
     */
    private val app: PixelPayClientApp get() = applicationContext as PixelPayClientApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check runs before setContent, so a locked device never draws the setup or home UI.
        // The return stops the rest of onCreate from running after finish().
        if (app.repository.isEffectivelyLocked()) {
            app.deviceOwnerManager.applyLockRestrictions(app.repository.allowedPackageNames)
            LockMonitorService.start(this)
            LockActivity.launch(this)
            finish()
            return
        }
        requestIgnoreBatteryOptimizationsIfNeeded()
        setContent {
            PixelPayTheme {
                val state by app.repository.state.collectAsState()
                // remember keeps this value across recompositions, but device-owner status is not
                // observed. That is why the launcher and removal callbacks re-query it.
                var isDeviceOwner by remember { mutableStateOf(app.deviceOwnerManager.isDeviceOwner()) }
                var isAdminActive by remember { mutableStateOf(app.deviceOwnerManager.isAdminActive()) }
                // The result code is ignored: whether the user accepted or cancelled the admin
                // prompt, both flags are re-read from the manager.
                val adminLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                    isDeviceOwner = app.deviceOwnerManager.isDeviceOwner()
                    isAdminActive = app.deviceOwnerManager.isAdminActive()
                }

                // Switch to the lock screen as soon as the device becomes locked
                LaunchedEffect(state.isEffectivelyLocked) {
                    // The effect also runs on first composition with the key false and does
                    // nothing then; it acts only once the key turns true.
                    if (state.isEffectivelyLocked) {
                        app.deviceOwnerManager.applyLockRestrictions(app.repository.allowedPackageNames)
                        LockMonitorService.start(this@MainActivity)
                        LockActivity.launch(this@MainActivity)
                        finish()
                    }
                }
                LaunchedEffect(state.isRegistered) {
                    if (state.isRegistered) {
                        // This full sync runs once each time isRegistered becomes true, including
                        // the first composition of an already registered device. The lock screen
                        // opens only if the call returns Success and the device is then locked; a
                        // failed sync leaves the home screen showing.
                        val result = app.repository.refreshStatus(forceFullSync = true)
                        if (result is NetworkResult.Success && app.repository.isEffectivelyLocked()) {
                            LockMonitorService.start(this@MainActivity)
                            LockActivity.launch(this@MainActivity)
                            finish()
                        }
                    }
                }

                // On a fresh install, isRegistered is false, so setup shows. A successful
                // registration schedules periodic polling plus one immediate sync. When the
                // repository then marks the device registered, recomposition swaps in
                // ClientHomeScreen and the effect keyed on isRegistered fires.
                if (!state.isRegistered) {
                    SetupScreen(
                        state = state,
                        isDeviceOwner = isDeviceOwner,
                        isAdminActive = isAdminActive,
                        onRequestDeviceAdmin = { adminLauncher.launch(app.deviceOwnerManager.createRequestAdminIntent()) },
                        onSaveShopConfig = { url, pin -> app.repository.saveShopConfig(url, pin) },
                        verifyShopPin = { pin -> app.repository.verifyShopPin(pin) },
                        onServiceUnlock = { app.repository.setServiceUnlockMinutes(30) },
                        onRemoveDeviceOwner = {
                            app.deviceOwnerManager.removeDeviceOwner()
                            isDeviceOwner = app.deviceOwnerManager.isDeviceOwner()
                            isAdminActive = app.deviceOwnerManager.isAdminActive()
                        },
                        onRegisterDevice = { code, name, phone, model ->
                            app.repository.registerDevice(code, name, phone, model)
                        },
                        onRegisteredSuccess = {
                            StatusPollWorker.schedulePeriodic(this@MainActivity)
                            StatusPollWorker.enqueueImmediateSync(this@MainActivity)
                        }
                    )
                } else {
                    // Takes the same shop-config, PIN and removal callbacks as setup; service mode
                    // here is also fixed at 30 minutes.
                    ClientHomeScreen(
                        state = state,
                        isDeviceOwner = isDeviceOwner,
                        onRefresh = { app.repository.refreshStatus(forceFullSync = true) },
                        onSaveShopConfig = { url, pin -> app.repository.saveShopConfig(url, pin) },
                        verifyShopPin = { pin -> app.repository.verifyShopPin(pin) },
                        onServiceUnlock = { app.repository.setServiceUnlockMinutes(30) },
                        onRemoveDeviceOwner = {
                            app.deviceOwnerManager.removeDeviceOwner()
                            isDeviceOwner = app.deviceOwnerManager.isDeviceOwner()
                            isAdminActive = app.deviceOwnerManager.isAdminActive()
                        }
                    )
                }
            }
        }
    }

    /**
     * This is called on every unlocked onCreate, so the system prompt keeps reappearing until the
     * exemption is granted. runCatching swallows failures such as no activity handling the intent.
     */
    private fun requestIgnoreBatteryOptimizationsIfNeeded() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            runCatching {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }
    }
}
