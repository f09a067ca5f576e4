/*
 * Builds the permission lists the app requests and prompts the user for the audio recording
 * permission. getServicePermissions returns the runtime list followed by the foreground service
 * permission, and RECORD_AUDIO is included only when the audio feature flag is on.
 * showAudioPermissionNotification posts an event-bus message when the host activity is resumed;
 * otherwise it posts a notification that opens StartupActivity with an extra asking for the audio
 * permission.
 */
package com.valnovo.mobileclient.activity;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brisazo.fieldwarrior.R;
import com.brisazo.flags.FeatureFlags;
import com.brisazo.util.EventBus;
import com.valnovo.mobileclient.utils.ClientUtils;

public final class PermissionHelper {
    /**
     * Permissions requested at application runtime.
     */
    public static String[] getRequiredPermissions() {
        String[] requestedPermissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,

                Manifest.permission.CAMERA,

                Manifest.permission.READ_PHONE_STATE
        };

        // RECORD_AUDIO is appended last, and only when the audio recording flag is on.
        if (FeatureFlags.isAudioRecordingEnabled()) {
            requestedPermissions = ClientUtils.concatArrays(requestedPermissions, new String[]{
                    Manifest.permission.RECORD_AUDIO});
        }

        return requestedPermissions;
    }

    /**
     * Runtime permissions plus the foreground service permission.
     */
    public static String[] getServicePermissions() {
        String[] requestedPermissions = new String[]{
                Manifest.permission.FOREGROUND_SERVICE
        };

        // The runtime permissions come first, followed by FOREGROUND_SERVICE.
        return ClientUtils.concatArrays(getRequiredPermissions(), requestedPermissions);
    }

    public static void showAudioPermissionNotification(Context context) {
        // A resumed host handles the request through the event bus; otherwise the user is
        // notified.
        if (FragmentHostActivity.isHostResumed()) {
            EventBus.post("ASK_FOR_RECORD_AUDIO_PERMISSION");

        } else {
            Intent intent = new Intent(context, StartupActivity.class);
            intent.putExtra("ASK_FOR_AUDIO_PERMISSION", true);

            // FLAG_IMMUTABLE is set on API 23 and above; older versions pass no flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Channel2131362508")
                    .setSmallIcon(R.drawable.logo_fieldwarrior_white_48dp) // notification icon
                    .setContentTitle(context.getString(R.string.main_service_notification_title)) // title for notification
                    .setContentText(context.getString(R.string.audio_permission_needed_text)) // message for notification
                    .setContentIntent(pendingIntent) // opens the startup activity on click
                    .setAutoCancel(true)
                    .setPriority(2);

            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
            // Because the id is fixed, repeated calls replace the same notification rather than
            // adding new ones.
            mNotificationManager.notify(543321, builder.build());
        }
    }
}
