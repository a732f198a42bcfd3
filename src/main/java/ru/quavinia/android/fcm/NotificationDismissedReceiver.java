/*
 * Handles a notification's delete intent by clearing FcmService's static last builder, which then
 * reads as null.
 */
package ru.quavinia.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the user dismisses a push notification.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FcmService.clearLastNotificationBuilder();
    }
}
