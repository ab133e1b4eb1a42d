package com.syvivia.kiosk

import android.app.admin.DeviceAdminReceiver

/** Administrador del dispositivo: el componente con el que [KioskPolicy] es *Device Owner*. */
class KioskAdminReceiver : DeviceAdminReceiver()
