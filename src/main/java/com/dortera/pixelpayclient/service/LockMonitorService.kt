/*
 * A foreground service that keeps the lock screen up while the device is locked: every few
 * seconds it opens LockActivity again if no lock screen is running, and it stops itself once the
 * device is no longer effectively locked.
 */
package com.dortera.pixelpayclient.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.dortera.pixelpayclient.PixelPayClientApp
import com.dortera.pixelpayclient.R
import com.dortera.pixelpayclient.ui.LockActivity

/**
 * The service only reads isEffectivelyLocked() and starts LockActivity; it never changes the lock
 * state. It stops itself as soon as the repository no longer reports a lock.
 */
class LockMonitorService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and reschedules itself only after a check that finds the device
     * locked, so the early return after stopSelf ends the loop. With the 5,000 ms interval, a lock
     * screen that was closed comes back within about five seconds.
     */
    private val check = object : Runnable {
        override fun run() {
            if (!(application as PixelPayClientApp).repository.isEffectivelyLocked()) {
                stopSelf()
                return
            }
            if (!LockActivity.isRunning) LockActivity.launch(this@LockMonitorService)
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service is started through startForegroundService, so it has to call startForeground
        // promptly on each start.
        startForeground(NOTIFICATION_ID, buildNotification())
        // removeCallbacks before post keeps a single loop when start is called again while the
        // service is already running.
        handler.removeCallbacks(check)
        handler.post(check)
        // START_STICKY asks the system to recreate the service if it is killed, and the loop then
        // resumes through onStartCommand.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.lock_notification_channel), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_vector)
            .setContentTitle(getString(R.string.lock_notification_title))
            .setContentText(getString(R.string.lock_notification_body))
            .setOngoing(true)
            .build()
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "pixelpay_lock"
        private const val CHECK_INTERVAL_MS = 5_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, LockMonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LockMonitorService::class.java))
        }
    }
}
