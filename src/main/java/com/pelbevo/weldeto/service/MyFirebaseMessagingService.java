/*
 * Turns Firebase Cloud Messaging traffic into app notifications and keeps the server's copy of
 * this device's push token current. onNewToken sends a new token through NetworkRequest only when
 * a PHPSESSID is stored in the app's private preferences. onMessageReceived copies the data
 * payload into a Bundle, reads a fixed set of keys and picks a builder by the "type" value: a
 * contact request, a "view" or "flash" action, or a message. Each of the three builders makes sure
 * its channel exists, posts a group summary under id 1, then posts the item under the numeric id
 * from the payload, with a tap intent that opens a screen on top of a back stack.
 */
package com.pelbevo.weldeto.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.pelbevo.weldeto.IResult;
import com.pelbevo.weldeto.NetworkRequest;
import com.pelbevo.weldeto.R;
import com.pelbevo.weldeto.ViewContactRequestActivity;
import com.pelbevo.weldeto.ViewConversationActivity;
import com.pelbevo.weldeto.ViewProfileActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        // The token is sent only while a PHPSESSID value is saved in these private preferences;
        // with none saved, onNewToken sends nothing and keeps no copy of the token.
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelbevo.weldeto", MODE_PRIVATE);
        String session = sharedPreferences.getString("PHPSESSID", null);
        if (session != null){
            sendRegistrationToServer(s);
        }
    }

    private void sendRegistrationToServer(String refreshedToken) {
        // Both callbacks only log, so a failed upload is neither retried nor reported from here.
        IResult resultInterface = new IResult() {
            @Override
            public void notifySuccess(String response) {
                Log.d(TAG, response);
            }

            @Override
            public void notifyError(VolleyError error) {
                Log.d("VOLLEY", "Volley JSON postThat didn't work!");
            }
        };
        NetworkRequest networkRequest = new NetworkRequest(resultInterface, getApplicationContext());
        // The token is posted as the single parameter "token"; the outcome reaches only the
        // logging callbacks above.
        HashMap<String, String> params = new HashMap<>();
        params.put("token", refreshedToken);
        networkRequest.postData("https://www.service.example/account/save-token", params);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload's body is only logged; nothing shown to the user is taken
            // from it.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Every field comes from the data payload, not the notification payload; a missing key
        // reads as null, and a missing type as empty.
        Bundle data = convertMap(remoteMessage.getData());
        String title = data.getString("title", null);
        String message = data.getString("message", null);
        String photo = data.getString("largeIcon", null);
        String type = data.getString("type", "");
        String id = data.getString("id", null);
        String username = data.getString("username", null);

        // "request" builds a contact-request notice from id and username; "view" and "flash" share
        // notifyAction and differ only in small icon and group key; "message" also passes the
        // largeIcon value on as the photo extra. Any other type, including the empty default for a
        // missing key, posts nothing.
        switch (type){
            case "request":
                notifyRequest(this, id, username);
                break;
            case "view":
                notifyAction(this, title, message, username, id, R.drawable.ic_remove_red_eye_white_24dp, type);
                break;
            case "flash":
                notifyAction(this, title, message, username, id, R.drawable.ic_flash_on_white_24dp, type);
                break;
            case "message":
                notifyMessage(this, id, username, message, photo);
                break;
        }

    }

    /**
     * Builds a high-importance channel whose id and visible name are the same string, with lights
     * and vibration on. Callers look the channel up by that same string first and skip this method
     * when it exists, so edits to these settings reach only devices that have not yet created the
     * channel.
     */
    private void createChannel(Context context, CharSequence name, String description) {
        // Create the NotificationChannel, using its name as the channel id
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(name.toString(), name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.setLightColor(Color.MAGENTA);
        channel.enableVibration(true);
        // Android reads this pattern as wait 200 ms, vibrate 200 ms, wait 200 ms; the builders'
        // own setVibrate patterns apply only below Android 8, where channels do not govern
        // vibration.
        channel.setVibrationPattern(new long[]{200, 200, 200});
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts a "view" or "flash" event: drawable becomes the small icon and type becomes the group
     * key, so events of one type bundle under their own summary. Only the item gets a tap intent,
     * opening ViewProfileActivity with username and id; the summary has none. title and message
     * come straight from the payload and may be null.
     */
    private void notifyAction(Context context, String title, String message, String username, String id, int drawable, String type){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(context.getString(R.string.notification_channel_offline_action_title)) == null) {
            createChannel(context, context.getString(R.string.notification_channel_offline_action_title), context.getString(R.string.notification_channel_offline_action_description));
        }

        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_offline_action_title))
                .setSmallIcon(drawable)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(message)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setGroup(type);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_offline_action_title))
                .setSmallIcon(drawable)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setGroup(type)
                .setDefaults(Notification.DEFAULT_ALL)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setVibrate(new long[]{0, 200, 200, 200})
                .setPriority(Notification.PRIORITY_DEFAULT);

        // addParentStack puts the parent activities declared for ViewProfileActivity beneath it,
        // so Back from the opened profile walks up that chain.
        Intent intent = new Intent(context, ViewProfileActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("id", id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ViewProfileActivity.class);
        stackBuilder.addNextIntent(intent);
        // From Android 12 (API level S) a PendingIntent must state its mutability, so FLAG_MUTABLE
        // is used there; older versions get FLAG_ONE_SHOT, which lets the intent fire once. The
        // request code is taken from the current clock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification.setContentIntent(stackBuilder.getPendingIntent((int)System.currentTimeMillis()/1000, PendingIntent.FLAG_MUTABLE));
        } else {
            notification.setContentIntent(stackBuilder.getPendingIntent((int)System.currentTimeMillis()/1000, PendingIntent.FLAG_ONE_SHOT));
        }

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notify method posts its summary under the same id 1, so each new summary replaces
        // whichever summary was shown before, even one from another group. The item's id is the
        // payload id parsed as a decimal int: a null or non-numeric id makes Integer.parseInt
        // throw after the summary is already posted, and an equal id replaces the item showing,
        // e.g. id "42" posts item 42 and a later event with id "42" replaces it.
        manager.notify(1, summary.build());
        manager.notify(Integer.parseInt(id), notification.build());
    }

    /**
     * Messages are grouped by sender username, so each sender's messages gather under one summary.
     * One PendingIntent, opening ViewConversationActivity with id, username, photo and position 0,
     * serves the tap on the item, the reply button and the tap on the summary.
     */
    private void notifyMessage(Context context, String id, String username, String message, String photo) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(context.getString(R.string.notification_channel_offline_message_title)) == null) {
            createChannel(context, context.getString(R.string.notification_channel_offline_message_title), context.getString(R.string.notification_channel_offline_message_description));
        }

        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_offline_message_title))
                .setSmallIcon(R.drawable.ic_email_white_24dp)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(username)
                .setContentText(message)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(username);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_offline_message_title))
                .setSmallIcon(R.drawable.ic_email_white_24dp)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(username)
                .setContentText(message)
                .setGroup(username)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVibrate(new long[]{0, 200, 200, 200})
                .setPriority(Notification.PRIORITY_DEFAULT);

        Intent intent = new Intent(context, ViewConversationActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("username", username);
        intent.putExtra("photo", photo);
        intent.putExtra("position", 0);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The parents added are those declared for ViewProfileActivity, not for the conversation
        // screen, so Back follows the profile screen's chain.
        stackBuilder.addParentStack(ViewProfileActivity.class);
        stackBuilder.addNextIntent(intent);
        // Same version split as in notifyAction, written as one expression.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT;
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int)System.currentTimeMillis()/1000, flag);
        notification.setContentIntent(pendingIntent);
        // The reply button fires the same intent as a tap, so it opens the conversation rather
        // than taking a reply inside the notification.
        notification.addAction(R.drawable.ic_reply_black_24dp, context.getString(R.string.notification_new_message_button), pendingIntent);
        summary.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, summary.build());
        manager.notify(Integer.parseInt(id), notification.build());
    }

    /**
     * Builds the text locally instead of reading the payload's title or message: a fixed title and
     * the notification_new_request_subtitle string formatted with username, so that format string
     * may use at most one argument. Posts on the action channel under group "request", with the
     * same ViewContactRequestActivity intent on both item and summary.
     */
    private void notifyRequest(Context context, String id, String username){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(context.getString(R.string.notification_channel_offline_action_title)) == null) {
            createChannel(context, context.getString(R.string.notification_channel_offline_action_title), context.getString(R.string.notification_channel_offline_action_description));
        }

        String title = "Weldeto";
        String message = String.format(context.getString(R.string.notification_new_request_subtitle), username);
        int defaults = Notification.DEFAULT_ALL;
        String group = "request";
        int drawableSmall = R.drawable.ic_person_add_white_24dp;
        // The summary shows the mail icon while the item shows the person-add icon.
        int drawableSummary = R.drawable.ic_email_white_24dp;

        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_offline_action_title))
                .setSmallIcon(drawableSummary)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(group);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_offline_action_title))
                .setSmallIcon(drawableSmall)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setGroup(group)
                .setDefaults(defaults)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setVibrate(new long[]{0, 200, 200, 200})
                .setPriority(Notification.PRIORITY_DEFAULT);

        Intent intent = new Intent(context, ViewContactRequestActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("id", id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ViewProfileActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = stackBuilder.getPendingIntent((int)System.currentTimeMillis()/1000, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = stackBuilder.getPendingIntent((int)System.currentTimeMillis()/1000, PendingIntent.FLAG_ONE_SHOT);
        }

        notification.setContentIntent(pendingIntent);
        summary.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, summary.build());
        manager.notify(Integer.parseInt(id), notification.build());
    }

    /**
     * Copies every entry into a Bundle sized to the map; a null map yields an empty Bundle, so
     * each getString lookup in onMessageReceived falls back to its default.
     */
    private Bundle convertMap(Map<String, String> data){
        Bundle bundle = new Bundle(data != null ? data.size() : 0);

        if (data != null) {
            for (Map.Entry<String, String> item : data.entrySet()) {
                bundle.putString(item.getKey(), item.getValue());
            }
        }

        return bundle;
    }
}
