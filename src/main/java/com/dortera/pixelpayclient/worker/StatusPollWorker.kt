/*
 * Refreshes the device's lock status and enforces the result, either every 15 minutes or on
 * demand. When the refreshed status is locked, it applies device-owner restrictions, starts the
 * monitor service and shows the lock screen. When it is unlocked, it clears all three. Both
 * schedules use unique WorkManager names, so repeated calls update or replace the existing work
 * instead of adding copies.
 */
package com.dortera.pixelpayclient.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dortera.pixelpay.shared.network.NetworkResult
import com.dortera.pixelpayclient.PixelPayClientApp
import com.dortera.pixelpayclient.service.LockMonitorService
import com.dortera.pixelpayclient.ui.LockActivity
import java.util.concurrent.TimeUnit

class StatusPollWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as PixelPayClientApp
        val state = app.repository.state.value
        // Success rather than retry, so an unregistered device does no backoff reruns; the
        // periodic schedule still invokes it each interval.
        if (!state.isRegistered) return Result.success()

        return when (app.repository.refreshStatus(true)) {
            is NetworkResult.Success -> {
                // Checked after the refresh, so the decision reflects the newly fetched status.
                if (app.repository.isEffectivelyLocked()) {
                    app.deviceOwnerManager.applyLockRestrictions(app.repository.allowedPackageNames)
                    LockMonitorService.start(applicationContext)
                    LockActivity.launch(applicationContext)
                } else {
                    app.deviceOwnerManager.clearLockRestrictions()
                    LockMonitorService.stop(applicationContext)
                    LockActivity.notifyUnlockedIfRunning()
                }
                Result.success()
            }
            else -> {
                // Status could not be refreshed: keep enforcing the last known lock state.
                if (app.repository.isEffectivelyLocked()) {
                    app.deviceOwnerManager.applyLockRestrictions(app.repository.allowedPackageNames)
                    LockMonitorService.start(applicationContext)
                }
                // Retry lets WorkManager rerun with backoff; nothing is cleared on this path, so a
                // failed refresh never unlocks the device.
                Result.retry()
            }
        }
    }

    companion object {
        private const val PERIODIC_WORK_NAME = "pixelpay_status_poll_15m"
        private const val IMMEDIATE_WORK_NAME = "pixelpay_status_sync_now"

        fun schedulePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Fifteen minutes is WorkManager's minimum periodic interval; the constraint holds
            // runs until a network connection exists.
            val request = PeriodicWorkRequestBuilder<StatusPollWorker>(
                15,
                TimeUnit.MINUTES,
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun enqueueImmediateSync(context: Context) {
            // No network constraint here, so an offline run reaches the retry branch instead of
            // waiting.
            val request = OneTimeWorkRequestBuilder<StatusPollWorker>().build()
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
