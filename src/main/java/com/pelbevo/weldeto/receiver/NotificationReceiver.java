/*
 * Turns three broadcast actions into short-lived notifications: NOTIFY_ACTION opens a profile,
 * NOTIFY_REQUEST a contact request and NOTIFY_MESSAGE a conversation. onReceive pulls the extras
 * for each action and calls the matching method. That method creates its channel if it is missing,
 * then builds a high-priority ongoing notification whose tap and single action button share one
 * PendingIntent. Every post uses notification ID 1 and schedules a cancel 6 seconds later on a
 * Handler, so a newer notification replaces whichever one is showing instead of stacking.
 */
package com.pelbevo.weldeto.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewContactRequestActivity;
import com.pelbevo.weldeto.ViewConversationActivity;
import com.pelbevo.weldeto.ViewProfileActivity;

public class NotificationReceiver extends BroadcastReceiver {
    @SuppressLint("UnspecifiedImmutableFlag")
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action, or any action outside the three cases, is ignored.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.pelbevo.weldeto.NOTIFY_ACTION":
                    String title = intent.getStringExtra("title");
                    String message = intent.getStringExtra("message");
                    String thumbnail = intent.getStringExtra("thumbnail");
                    String userName = intent.getStringExtra("username");
                    String id = intent.getStringExtra("id");
                    // Icon and color default to 0 when absent and go to the builder unchanged.
                    int icon = intent.getIntExtra("icon", 0);
                    int color = intent.getIntExtra("color", 0);
                    notifyAction(context, title, message, thumbnail, userName, id, icon, color);
                    break;
                case "com.pelbevo.weldeto.NOTIFY_REQUEST":
                    String request_id = intent.getStringExtra("id");
                    // Requests and messages carry the sender under "sender", while the generic
                    // action uses "username".
                    String request_username = intent.getStringExtra("sender");
                    String request_thumbnail = intent.getStringExtra("thumbnail");
                    notifyRequest(context, request_id, request_username);
                    break;
                case "com.pelbevo.weldeto.NOTIFY_MESSAGE":
                    String chat_id = intent.getStringExtra("id");
                    String chat_username = intent.getStringExtra("sender");
                    String chat_message = intent.getStringExtra("message");
                    String chat_thumbnail = intent.getStringExtra("thumbnail");
                    notifyMessage(context, chat_id, chat_username, chat_message, chat_thumbnail);
                    break;
            }
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void notifyRequest(Context context, String id, String username) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel ID is the channel title string, which matches the ID createChannel derives
        // from the name, so this lookup finds the channel it created and creation happens once.
        if (notificationManager.getNotificationChannel(
                context.getString(R.string.notification_channel_online_action_title)) == null) {
            CharSequence channelName = context.getString(R.string.notification_channel_online_action_title);
            String description = context.getString(R.string.notification_channel_online_action_description);
            createChannel(context, channelName, description);
        }

        // The request subtitle is the format string filled with the sender's name.
        String subtitle = String.format(context.getString(R.string.notification_new_request_subtitle), username);

        // setOngoing(true) stops the user from swiping the notification away, so the posted cancel
        // removes it after 6 seconds; setAutoCancel also clears it when tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context,
                        context.getString(R.string.notification_channel_online_action_title))
                        .setSmallIcon(R.drawable.ic_person_add_white_24dp)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.notification_new_request_title))
                        .setContentText(subtitle)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setOngoing(true)
                        .setColor(ContextCompat.getColor(context, android.R.color.holo_green_light))
                        .setVibrate(new long[]{0, 200, 200, 200})
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        // The content tap and the action button fire the same PendingIntent, which opens
        // ViewContactRequestActivity with the username and id.
        Intent source = new Intent(context, ViewContactRequestActivity.class);
        source.putExtra("username", username);
        source.putExtra("id", id);
        // All three methods use request code 0, but their Intents name different activities, so
        // each gets its own PendingIntent. A second request notification reuses the first one's
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new username and id.
        PendingIntent sourcePendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        source,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        mBuilder.setContentIntent(sourcePendingIntent);
        mBuilder.addAction(R.drawable.ic_view_list_white_24dp,
                context.getString(R.string.notification_new_request_button),
                sourcePendingIntent);
        // All three methods use ID 1, so any new notification replaces the one shown.
        int id_notification = 1;
        Notification notification = mBuilder.build();
        notificationManager.notify(id_notification, notification);
        // new Handler() binds to the calling thread's Looper, the main thread in onReceive. The
        // cancel targets ID 1, not this particular notification: with one posted at 0 s and
        // another at 4 s, the first cancel at 6 s removes the second after only 2 s.
        new Handler().postDelayed(() -> notificationManager.cancel(id_notification), 6000);
    }

    private void createChannel(Context context, CharSequence name, String description) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The display name doubles as the channel ID, so a different resource text produces a
        // separate channel.
        String id = name.toString();
        // Once a channel exists, Android keeps its importance and alert settings, so later edits
        // here only affect channels created afterwards.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        @SuppressLint("WrongConstant") NotificationChannel mChannel =
                new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        // Lights and vibration are set on the channel because from Android 8 on the channel, not
        // the builder, controls them.
        mChannel.enableLights(true);

        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.MAGENTA);

        mChannel.enableVibration(true);
        // Durations are in milliseconds, alternating off and on, starting with a 200 ms wait.
        mChannel.setVibrationPattern(new long[]{200, 200, 200});

        mNotificationManager.createNotificationChannel(mChannel);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void notifyAction(Context context, String title, String message, String thumbnail,
                              String username, String id, int icon, int color) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager.getNotificationChannel(
                context.getString(R.string.notification_channel_online_action_title)) == null) {
            CharSequence channelName = context.getString(R.string.notification_channel_online_action_title);
            String description = context.getString(R.string.notification_channel_online_action_description);
            createChannel(context, channelName, description);
        }

        // Icon and color come from the broadcast; with missing extras both are 0.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context,
                        context.getString(R.string.notification_channel_online_action_title))
                        .setSmallIcon(icon)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setOngoing(true)
                        .setColor(color)
                        .setVibrate(new long[]{0, 200, 200, 200})
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        // Tapping opens ViewProfileActivity with the username and id extras.
        Intent source = new Intent(context, ViewProfileActivity.class);
        source.putExtra("username", username);
        source.putExtra("id", id);
        PendingIntent sourcePendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        source,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        mBuilder.setContentIntent(sourcePendingIntent);
        mBuilder.addAction(R.drawable.ic_view_list_white_24dp,
                context.getString(R.string.action_view_profile),
                sourcePendingIntent);
        int id_notification = 1;
        // The notification permission only exists from Android 13 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // Building, posting and the delayed cancel all sit inside the check, so nothing is
            // scheduled when the permission is missing.
            Notification notification = mBuilder.build();
            notificationManager.notify(id_notification, notification);
            new Handler().postDelayed(() -> notificationManager.cancel(id_notification), 6000);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void notifyMessage(Context context, String id, String username, String message,
                               String photo) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager.getNotificationChannel(
                context.getString(R.string.notification_channel_online_message_title)) == null) {
            CharSequence channelName = context.getString(R.string.notification_channel_online_message_title);
            String description = context.getString(R.string.notification_channel_online_message_description);
            createChannel(context, channelName, description);
        }

        // Uses the separate message channel with PRIORITY_MAX and CATEGORY_CALL; there is no
        // setAutoCancel, so tapping doesn't clear it and the 6-second cancel does.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context,
                        context.getString(R.string.notification_channel_online_message_title))
                        .setSmallIcon(R.drawable.ic_email_white_24dp)
                        .setContentTitle(context.getString(R.string.notification_new_message_title))
                        .setContentText(username + " : " + message)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setOngoing(true)
                        .setVibrate(new long[]{0, 200, 200, 200})
                        .setPriority(NotificationCompat.PRIORITY_MAX);
        // ViewConversationActivity receives the conversation id, the sender name, the thumbnail
        // under "photo", and position 0.
        Intent resultIntent = new Intent(context, ViewConversationActivity.class);
        resultIntent.putExtra("id", id);
        resultIntent.putExtra("username", username);
        resultIntent.putExtra("photo", photo);
        resultIntent.putExtra("position", 0);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.addAction(R.drawable.ic_reply_black_24dp,
                context.getString(R.string.notification_new_message_button),
                resultPendingIntent);
        int id_notification = 1;
        Notification notification = mBuilder.build();
        notificationManager.notify(id_notification, notification);
        // Same timing as the other methods: ID 1 is cancelled after 6000 ms, whichever
        // notification holds it by then.
        new Handler().postDelayed(() -> notificationManager.cancel(id_notification), 6000);
    }
}
