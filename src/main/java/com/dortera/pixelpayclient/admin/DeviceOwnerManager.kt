/*
 * Wraps DevicePolicyManager for this app's admin receiver. As device owner it limits lock-task
 * mode to this app plus the allowed apps and blocks factory reset while locked; without device
 * ownership the system gives no such powers, so applying and clearing do nothing.
 */
package com.dortera.pixelpayclient.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserManager
import com.dortera.pixelpayclient.R

class DeviceOwnerManager(private val context: Context) {
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(context, PixelPayDeviceAdminReceiver::class.java)

    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    fun isAdminActive(): Boolean = dpm.isAdminActive(admin)

    fun createRequestAdminIntent(): Intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.device_admin_description))

    fun applyLockRestrictions(allowedPackageNames: List<String>) {
        if (!isDeviceOwner()) return // only a device owner may set lock-task packages and restrictions
        dpm.setLockTaskPackages(admin, (listOf(context.packageName) + allowedPackageNames).distinct().toTypedArray())
        dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
    }

    fun clearLockRestrictions() {
        if (!isDeviceOwner()) return // nothing was set without device ownership
        dpm.setLockTaskPackages(admin, emptyArray())
        dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
    }

    fun removeDeviceOwner() {
        clearLockRestrictions()
        if (isDeviceOwner()) dpm.clearDeviceOwnerApp(context.packageName)
        else if (isAdminActive()) dpm.removeActiveAdmin(admin)
    }
}
