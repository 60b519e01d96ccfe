/*
 * Registers two notification channels when the app process starts: a high-importance alert channel
 * with lights, a vibration pattern and an alarm-usage sound, and a low-importance silent channel
 * for a permanent background service. Both are built in createNotificationChannels, which onCreate
 * calls, and their ids are public constants so other code can post notifications to them.
 */
package de.jalvovan.notfallinfo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

/**
 * Globale Application-Klasse.
 *
 * Legt beim Start die Notification-Channels an:
 * 1. HIGH PRIORITY: Notfallwarnungen (Licht, Vibration, Alarmton).
 * 2. LOW PRIORITY: Hintergrund-Wachdienst (ohne Ton und Vibration).
 */
class JalvovanApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    private fun createNotificationChannels() {
        // The class form of getSystemService may return null; the !! turns a missing
        // NotificationManager into an exception during app start instead of silently skipping
        // channel setup.
        val notificationManager = getSystemService(NotificationManager::class.java)!!

        // Standard-Alarmton des Systems, ersatzweise der Standard-Benachrichtigungston
        val defaultAlarmUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ALARM)
            .build()

        // 1. High-Priority Channel: Notfallwarnungen
        val alertChannel = NotificationChannel(
            CHANNEL_ALERT_ID,
            "KALYPSO Notfall-Alarm",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Kritische KALYPSO Notfallwarnungen (Schwarm & LoRa)"
            enableLights(true)
            enableVibration(true)
            // Durations are in milliseconds, alternating wait and vibrate: 0 wait, 500 on, 200
            // off, 500 on, 200 off, 1000 on, about 2.4 s in total.
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 1000)
            setSound(defaultAlarmUri, audioAttributes)
        }

        // 2. Low-Priority Channel: Permanenter Wachdienst (lautlos)
        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE_ID,
            "KALYPSO Wachdienst",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Hintergrund-Überwachung nach KALYPSO LoRa-Masten & BLE-Schwarm"
            enableVibration(false)
            // A null sound removes the channel's default sound, so notifications on this channel
            // stay silent.
            setSound(null, null)
        }

        // Creating a channel whose id already exists keeps the settings the user changed, so
        // running this on every start does no harm; sound or vibration changes made here only take
        // effect for channels not yet created.
        notificationManager.createNotificationChannel(alertChannel)
        notificationManager.createNotificationChannel(serviceChannel)
    }

    companion object {
        /**
         * Channel settings are stored by these ids, so they must stay stable across releases.
         */
        const val CHANNEL_ALERT_ID = "EMERGENCY_HIGH_PRIORITY_CHANNEL"
        const val CHANNEL_SERVICE_ID = "EMERGENCY_SERVICE_CHANNEL"
    }
}
