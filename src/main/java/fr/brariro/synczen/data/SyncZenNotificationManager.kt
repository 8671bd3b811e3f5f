/*
 * Builds and posts the app's sync notifications, all on one low-importance channel, so
 * createNotificationChannels has to run before anything is posted. The ongoing progress
 * notification is built by createSyncForegroundNotification, reposted in place by
 * updateSyncNotification under id 1 and removed by cancelSyncNotification. Result notifications
 * use ids 2 and 3 so they never replace it. Tapping any of them opens MainActivity.
 */
package fr.brariro.synczen.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fr.brariro.synczen.MainActivity
import fr.brariro.synczen.R

/**
 * Gestionnaire de notifications SyncZen
 */
object SyncZenNotificationManager {

    private const val SYNC_CHANNEL_ID = "synczen_sync_channel"
    private const val SYNC_CHANNEL_NAME = "Synchronisation"
    private const val SYNC_CHANNEL_DESCRIPTION = "Notifications de synchronisation en cours"
    private const val SYNC_NOTIFICATION_ID = 1

    /**
     * Crée les canaux de notification nécessaires
     */
    fun createNotificationChannels(context: Context) {
        // Repeating this call with the same id does not add a second channel; an existing channel
        // keeps the importance it was first created with.
        val channel = NotificationChannel(
            SYNC_CHANNEL_ID,
            SYNC_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW // Silencieux
        ).apply {
            description = SYNC_CHANNEL_DESCRIPTION
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Crée une notification pour le Foreground Service
     */
    fun createSyncForegroundNotification(
        context: Context,
        message: String,
        progress: Int? = null,
        max: Int? = null
    ): Notification {
        // NEW_TASK with CLEAR_TASK starts MainActivity in a cleared task instead of on top of
        // whatever screens were open.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        // Request code 0 and an identical intent make this the same PendingIntent as the result
        // notification's, so FLAG_UPDATE_CURRENT only refreshes it; FLAG_IMMUTABLE stops other
        // apps from altering it.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, SYNC_CHANNEL_ID).apply {
            setSmallIcon(R.mipmap.ic_launcher)
            setContentTitle("SyncZen - Synchronisation")
            setContentText(message)
            setPriority(NotificationCompat.PRIORITY_LOW)

            // Intent / Action
            setContentIntent(pendingIntent)

            // Flags
            setAutoCancel(false)
            // Ongoing and not auto-cancelled, so it cannot be swiped or tapped away during a sync;
            // only-alert-once keeps each repost silent after the first.
            setOngoing(true)
            setOnlyAlertOnce(true)

            // Progress bar si fourni
            if (progress != null && max != null && max > 0) {
                setProgress(max, progress, false)
            }
        }

        return builder.build()
    }

    /**
     * Met à jour la notification de synchronisation
     */
    fun updateSyncNotification(
        context: Context,
        message: String,
        progress: Int? = null,
        max: Int? = null
    ) {
        // Rebuilds the whole notification and reposts it under the same id, replacing the visible
        // one in place.
        val notification = createSyncForegroundNotification(context, message, progress, max)
        val notificationHelper = NotificationManagerCompat.from(context)
        notificationHelper.notify(SYNC_NOTIFICATION_ID, notification)
    }

    /**
     * Affiche une notification simple de résultat
     */
    fun showSyncResultNotification(
        context: Context,
        message: String,
        isSuccess: Boolean
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val iconRes = if (isSuccess) android.R.drawable.ic_dialog_info else android.R.drawable.ic_dialog_alert

        val builder = NotificationCompat.Builder(context, SYNC_CHANNEL_ID).apply {
            setSmallIcon(iconRes)
            setContentTitle("SyncZen - Résultat")
            setContentText(message)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)

            // Intent / Action
            setContentIntent(pendingIntent)

            // Flags
            setAutoCancel(true)
            setOnlyAlertOnce(true)
        }

        val notification = builder.build()
        val notificationHelper = NotificationManagerCompat.from(context)
        // A new success replaces the previous success notification but leaves an earlier failure
        // shown, and vice versa.
        val notificationId = if (isSuccess) 2 else 3
        notificationHelper.notify(notificationId, notification)
    }

    /**
     * Annule la notification de synchronisation
     */
    fun cancelSyncNotification(context: Context) {
        val notificationHelper = NotificationManagerCompat.from(context)
        // Removes only the progress notification; result notifications stay until tapped or
        // dismissed.
        notificationHelper.cancel(SYNC_NOTIFICATION_ID)
    }
}
