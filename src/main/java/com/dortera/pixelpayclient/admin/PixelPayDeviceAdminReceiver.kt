/*
 * The device-admin receiver that device-owner provisioning names
 * (com.dortera.pixelpayclient/.admin.PixelPayDeviceAdminReceiver).
 */
package com.dortera.pixelpayclient.admin

import android.app.admin.DeviceAdminReceiver

class PixelPayDeviceAdminReceiver : DeviceAdminReceiver()
