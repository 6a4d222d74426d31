/*
 * The manifest's Application: builds the repository and the DeviceOwnerManager once, and lets
 * WorkManager initialise on demand with its default configuration.
 */
package com.dortera.pixelpayclient

import android.app.Application
import androidx.work.Configuration
import com.dortera.pixelpayclient.admin.DeviceOwnerManager
import com.dortera.pixelpayclient.data.ClientRepository

class PixelPayClientApp : Application(), Configuration.Provider {
    val repository: ClientRepository by lazy { ClientRepository(this) }
    val deviceOwnerManager: DeviceOwnerManager by lazy { DeviceOwnerManager(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
