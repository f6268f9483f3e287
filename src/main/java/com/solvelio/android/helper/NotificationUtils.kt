/*
 * Registers the app's two notification channels and builds notifications for them. On Android 8 or
 * later, constructing the wrapper creates both channels through the lazily fetched
 * NotificationManager, so a builder's channelId should be one of those IDs. Both builder methods
 * return an unbuilt NotificationCompat.Builder, plain or with an expanded picture. The caller
 * still has to build it and post it through getManager.
 */
package com.solvelio.android.helper

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.solvelio.android.R

@TargetApi(Build.VERSION_CODES.O)
class NotificationUtils(base: Context?) : ContextWrapper(base) {

    private var mManager: NotificationManager? = null

    /**
     * The SDK check keeps NotificationChannel, an Android 8 API, from running on older devices
     * despite the class-level TargetApi.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels()
        }
    }

    private fun createChannels() {

        // create generic channel
        createChannel(ANDROID_GENERIC_CHANNEL_ID, ANDROID_GENERIC_CHANNEL_NAME)
        // create running channel
        createChannel(ANDROID_RUNNING_CHANNEL_ID, ANDROID_RUNNING_CHANNEL_NAME)

    }

    private fun createChannel(channelID: String, channelNAME: String) {
        val channel =
            NotificationChannel(channelID, channelNAME, NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.lightColor = Color.GREEN
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        // Registering an ID that already exists does not reset the importance or other settings
        // the user may have changed.
        getManager().createNotificationChannel(channel)
    }

    fun getManager(): NotificationManager {
        // Caches the service on first use. On Android 8 or later, the init block already triggers
        // this through createChannel.
        if (mManager == null) {
            mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mManager as NotificationManager
    }

    fun getAndroidChannelNotification(
        title: String = "Stepwise",
        body: String = "",
        pendingIntent: PendingIntent?,
        channelId: String,
        hasSound: Boolean
    ): NotificationCompat.Builder {
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_app_notification)
                .setAutoCancel(true)
        // On Android 8 and later the channel decides the sound, so this builder setting only
        // affects older versions.
        if (hasSound) {
            builder.setSound(soundUri)
        }
        // A null intent leaves the notification with no tap action.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }
        return builder
    }

    fun getAndroidChannelImageNotification(
        title: String = "Stepwise",
        body: String = "",
        picture: Bitmap,
        pendingIntent: PendingIntent?,
        channelId: String,
        hasSound: Boolean
    ): NotificationCompat.Builder {

        // run returns its last expression, and bigPicture returns the style itself, so
        // bigPictureStyle holds the configured style. The summary shows the body again in the
        // expanded view.
        val bigPictureStyle = NotificationCompat.BigPictureStyle().run {
            setSummaryText(body)
            bigPicture(picture)
        }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_app_notification)
                .setAutoCancel(true)
                .setStyle(bigPictureStyle)

        if (hasSound) {
            builder.setSound(soundUri)
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        return builder
    }
}
