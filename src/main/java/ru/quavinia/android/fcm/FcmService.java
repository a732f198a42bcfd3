/*
 * Turns incoming Firebase Cloud Messaging payloads into Android notifications. A payload whose
 * data carries action "hosts" only updates the network host list; every other payload is shown.
 * The title, body, tag, count and image come from the message's notification block, or from its
 * data map when that block is absent. If an image path is present, it is downloaded on the network
 * executor, cropped to a centered square, set as the large icon, and the notification is then
 * posted. Posting skips message ids already stored in preferences and records an id only after a
 * successful notify. The static last* fields keep the latest posted builder, message and tag for
 * other classes.
 */
package ru.quavinia.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.dating.mylove.lite.R;
import com.google.common.collect.ForwardingCollection;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.quavinia.android.AppExecutors;
import ru.quavinia.android.Injection;
import ru.quavinia.android.ui.AppWebActivity;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.network.CookieUtil;
import ru.quavinia.android.vo.HostsApi;

public class FcmService extends FirebaseMessagingService {

    /**
     * These three fields are overwritten on every postNotification call, before the duplicate
     * check, so they hold the latest message even when its notification was suppressed.
     */
    public static RemoteMessage lastMessage;
    public static String lastTag;
    public static NotificationCompat.Builder lastNotificationBuilder;

    /**
     * Does a linear, case-insensitive scan of the stored ids; a null stored collection or a null
     * messageId never matches, so such messages are never treated as duplicates.
     */
    private static boolean isMessageAlreadySent(String messageId) {
        AppPreferences preferences = AppPreferences.getInstance();
        ForwardingCollection<String> collection = preferences.getSentMessageIds();
        if (collection != null) {
            for (String id : collection) {
                if (id.equalsIgnoreCase(messageId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The synchronous Picasso get() blocks while it downloads, which is why sendNotification only
     * reaches this method through the network executor.
     */
    private static void sendNotificationWithImage(String imageURL, NotificationCompat.Builder notificationBuilder, Context context,
                                                  String channelId, Map<String, String> data, Uri soundUri, RemoteMessage payload, String notifTag) {
        try {
            Bitmap bitmap = Picasso.get().load(Uri.parse(imageURL)).get();

            if (bitmap != null) {
                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();

                // Если ширина изображения > высоты изображения
                if (bWidth > bHeight) {
                    // Crops a centered square whose side is the height; for 400x200, marginWidth
                    // is 100, size is 200 and marginLeft is 100, so columns 100 to 299 are kept.
                    float marginWidth = bHeight * 0.5F;
                    float size = bWidth * 0.5F;
                    int marginLeft = Math.round(size - marginWidth);
                    bitmap = Bitmap.createBitmap(bitmap, marginLeft, 0,
                            bHeight, bHeight);
                } else {
                    // Tall or square images keep the full width; for 200x500, marginTop =
                    // round(250 - 100) = 150; for a square image marginTop is 0 and the whole
                    // image is kept.
                    float marginHeight = bWidth * 0.5F;
                    float size = bHeight * 0.5F;
                    int marginTop = Math.round(size - marginHeight);
                    bitmap = Bitmap.createBitmap(bitmap, 0, marginTop,
                            bWidth, bWidth);
                }
                notificationBuilder.setLargeIcon(bitmap);
            }

            Log.d("FcmService", "------------> notificationBuilder.setStyle()");
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
            postNotification(notificationBuilder, context, channelId, data, soundUri, payload, notifTag, true);

        } catch (Exception e) {
            Log.e("FcmService", "--------------> sendNotification().exception #1 = " + e.getMessage());
            e.printStackTrace();
            // Any failure above, including a failed download or crop, still posts the notification
            // without a large icon, so a bad image never drops the message.
            postNotification(notificationBuilder, context, channelId, data, soundUri, payload, notifTag, true);
        }
    }

    /**
     * Routes a message the same way as onMessageReceived, but with a caller-supplied Context
     * instead of the service itself.
     */
    public static void handleBroadcastMessage(RemoteMessage payload, Context context) {
        Log.d("FcmService", "----------------> onBroadcastMessageReceived() FcmService");
        FirebaseCrashlytics.getInstance().log("4 ) FcmService: onMessageReceived");

        if (!handleHostsMessage(payload)) {
            sendNotification(payload, context);
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param payload FCM message body received.
     */
    public static void sendNotification(RemoteMessage payload, Context context) {
        Log.d("FcmService", "--------------> sendNotification() FcmService");

        Log.d("FcmService", "--------------> ... sending notification ...");

        // May be null; it feeds the "message_id" extra, the PendingIntent request code and the
        // duplicate tracking in postNotification.
        final String messageId = payload.getMessageId();

        // Set up intent
        final Intent intent = new Intent(context, AppWebActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Set-up data
        final Map<String, String> data = payload.getData();
        intent.putExtra("message_id", messageId);
        if (data != null && !data.isEmpty()) {
            Log.d("FcmService", "----------> foreach data:");
            for (Map.Entry<String, String> entry : data.entrySet()) {
                Log.d("FcmService", "----------> key = " + entry.getKey() + " | value = " + entry.getValue());
                // Every data entry becomes a string extra of the same key, so AppWebActivity
                // receives the whole data map.
                intent.putExtra(entry.getKey(), entry.getValue());
            }

            if (data.containsKey("uri")) {
                // A "uri" entry is additionally set as the intent's data, besides being copied as
                // an extra.
                intent.setData(Uri.parse(data.get("uri")));
            }
        } else {
            Log.e("FcmService", "----------> data is empty !");
        }

        // Set-up notification URL pending; a request code of its own keeps each notification's extras
        final int requestCode = messageId == null ? 0 : messageId.hashCode();
        // A null id gives request code 0, so all messages without an id share one PendingIntent,
        // and on M and later FLAG_UPDATE_CURRENT makes the latest extras replace the earlier ones.
        final PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, hence the version gate; below it FLAG_ONE_SHOT
        // lets the intent be sent at most once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        // Set-up notification data and image
        String title = "";
        String body = "";
        String notifTag;
        String largeIconPath = "";
        // -1 marks "no count given"; it is raised to 1 before use.
        int notifCount = -1;

        RemoteMessage.Notification notification = payload.getNotification();

        // The notification block takes precedence over the data map; data keys are read only when
        // that block is missing.
        if (notification != null) {
            Log.d("FcmService", "----------> payload.notification is not null !");
            title = notification.getTitle();
            body = notification.getBody();
            notifTag = notification.getTag();
            Log.d("FcmService", "--------> notification.getImageUrl() = " + notification.getImageUrl());
            if (notification.getImageUrl() != null) {
                largeIconPath = notification.getImageUrl().toString();
            }
            if (notification.getNotificationCount() != null) {
                notifCount = notification.getNotificationCount();
            }
        } else {
            Log.e("FcmService", "---------> payload.notification is null !");
            final Map<String, String> notificationDataMap = payload.getData();
            Log.d("FcmService", "----------> notificationDataMap:");

            title = notificationDataMap.get("title");
            body = notificationDataMap.get("body");
            notifTag = notificationDataMap.get("tag");
            largeIconPath = notificationDataMap.get("image");

            // Integer.parseInt is not guarded here, so a non-numeric "badge" or
            // "notification_count" throws NumberFormatException out of sendNotification.
            String notifCountStr = notificationDataMap.get("badge");
            if (notifCountStr != null && !TextUtils.isEmpty(notifCountStr)) {
                notifCount = Integer.parseInt(notifCountStr);
            }

            // Read after "badge", so it wins when both exist: with badge "3" and
            // notification_count "5", notifCount becomes 5.
            final String notificationCountStr = notificationDataMap.get("notification_count");
            if (notificationCountStr != null && !TextUtils.isEmpty(notificationCountStr)) {
                notifCount = Integer.parseInt(notificationCountStr);
            }

            final String imageUrl = notificationDataMap.get("imageUrl");
            Log.d("FcmService", "--------> notificationDataMap.get(imageUrl) = " + imageUrl);
        }

        Log.d("FcmService", "------------> notifCount = " + notifCount);

        // Set-up notification
        final String channelId = context.getString(R.string.default_notification_channel_id);
        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationCompat.Builder notificationBuilder =
            new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(context.getResources().getColor(R.color.pushIconColor))
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setShowWhen(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);

        // The dismiss intent uses id 1, the same fixed id later passed to notify.
        notificationBuilder.setDeleteIntent(createDismissIntent(context, 1));
        // The tag both groups the notification and serves as the notify tag, so a new message with
        // the same tag replaces the shown one; messages with no tag all replace each other under
        // id 1.
        if (!TextUtils.isEmpty(notifTag)) {
            notificationBuilder.setGroup(notifTag);
        }

        // Both 0 and the -1 default become 1, so the number and badge are never below one.
        if (notifCount < 1) {
            notifCount = 1;
        }
        // The launcher badge set just below uses this same count and is applied before the
        // duplicate check in postNotification, so even a suppressed duplicate updates the badge.
        notificationBuilder.setNumber(notifCount);
        Log.d("FcmService", "------------> notifCount (after reinitilize) = " + notifCount);

        // Update badge count
        ShortcutBadger.applyCount(context, notifCount);

        if (!TextUtils.isEmpty(largeIconPath)) {
            if (largeIconPath.contains("http://")) {
                largeIconPath = largeIconPath.replace("http://", "https://");
            }

            try {
                // Parsing only decides between absolute and relative; a relative "/img/a.jpg"
                // becomes CookieUtil.SERVICE_URL + "/img/a.jpg", and a malformed path falls to the
                // catch below.
                URI uri = new URI(largeIconPath);
                // Relative image paths are resolved against the service host
                final String iconPathUrl = uri.isAbsolute()
                        ? largeIconPath
                        : CookieUtil.SERVICE_URL + largeIconPath;

                // On this branch sendNotification returns before anything is posted; the network
                // task posts once the download finishes or fails.
                Log.d("FcmService", "------------> largeIconPath =" + largeIconPath);
                Log.d("FcmService", "--------------> iconPathUrl =" + iconPathUrl);

                // The image is downloaded off the calling thread
                AppExecutors.getInstance().networkIO().execute(() -> showNotification(iconPathUrl, notificationBuilder,
                        context, channelId, data, soundUri, payload, notifTag));
            } catch (URISyntaxException e) {
                e.printStackTrace();
                Log.e("FcmService", "--------------> sendNotification().exception #2 = " + e.getMessage());
                postNotification(notificationBuilder, context, channelId, data, soundUri, payload, notifTag, true);
            }
        } else {
            Log.e("FcmService", "----------------> notification.getIcon() is null !");
            // Without an image the notification is posted synchronously on the calling thread.
            postNotification(notificationBuilder, context, channelId, data, soundUri, payload, notifTag, true);
        }
    }

    /**
     * Builds and shows the notification unless its message id was already posted; addToList false
     * forces posting even for a known id, and every call shown here passes true.
     */
    private static void postNotification(NotificationCompat.Builder notificationBuilder, Context context,
                                         String channelId, Map<String, String> data, Uri soundUri,
                                         RemoteMessage payload, String notifTag, boolean addToList) {
        final String messageId = payload.getMessageId();
        boolean isNotifAlreadySent = isMessageAlreadySent(messageId);
        if (!addToList) {
            isNotifAlreadySent = false;
        }

        Log.d("FcmService", "------------> notifTag = " + notifTag);
        Log.d("FcmService", "------------------> buildNotification() messageId = " + messageId + " | isNotifAlreadySent = " + isNotifAlreadySent);

        lastNotificationBuilder = notificationBuilder;
        lastMessage = payload;
        lastTag = notifTag;

        // The builder is built even for duplicates; only notify and the id recording are skipped.
        final Notification finalNotification = notificationBuilder.build();
        if (!isNotifAlreadySent) {
            // Set-up notification manager
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                try {
                    // On O and later, creating a channel with an existing id does not replace it,
                    // so calling this before every notify is harmless and only refreshes the
                    // channel name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(
                                channelId,
                                context.getString(R.string.page_notifications),
                                NotificationManager.IMPORTANCE_DEFAULT);

                        channel.setShowBadge(true);
                        notificationManager.createNotificationChannel(channel);
                    }
                    // The id is always 1, so only the tag separates notifications that are shown
                    // at the same time.
                    notificationManager.notify(notifTag, 1, finalNotification);
                    // The id is recorded only after notify returns, so if notify throws, a
                    // redelivered message can still be shown.
                    AppPreferences.getInstance().addSentMessageId(messageId);
                } catch (Exception exception) {
                    // The device, the data map and the sound URI are attached as custom keys so
                    // the recorded exception carries the message context.
                    FirebaseCrashlytics.getInstance().setCustomKey("device", Build.DEVICE);
                    FirebaseCrashlytics.getInstance().setCustomKey("data", String.valueOf(data));
                    FirebaseCrashlytics.getInstance().setCustomKey("push_sound", soundUri == null ? "_null_" : soundUri.toString());
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }
            }
        }
    }

    public static void showNotification(String imageURL, NotificationCompat.Builder notificationBuilder, Context context,
                                        String channelId, Map<String, String> data, Uri soundUri, RemoteMessage payload, String notifTag) {
        sendNotificationWithImage(imageURL, notificationBuilder, context, channelId, data, soundUri, payload, notifTag);
    }

    /**
     * Clears only the builder; lastMessage and lastTag keep their values.
     */
    public static void clearLastNotificationBuilder() {
        lastNotificationBuilder = null;
    }

    /**
     * The request code is the notification id, always 1 here, so every notification shares one
     * dismiss PendingIntent carrying the same extra.
     */
    private static PendingIntent createDismissIntent(Context ctx, int notificationId) {
        final Intent intent = new Intent(ctx, NotificationDismissedReceiver.class);
        intent.putExtra("com.my.app.notificationId", notificationId);
        return PendingIntent.getBroadcast(ctx.getApplicationContext(),
                notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns true for any "hosts" action, even when the JSON is empty or fails to parse, so such
     * messages never produce a notification; parse and apply errors are swallowed.
     */
    private static boolean handleHostsMessage(RemoteMessage payload) {
        Map<String, String> data = payload.getData();
        if (data != null) {
            String action = data.get("action");
            // The comparison is case-sensitive: "Hosts" is not treated as a hosts message.
            if (action != null && action.equals("hosts")) {
                String hostsJson = data.get("hosts");
                if (!TextUtils.isEmpty(hostsJson)) {
                    try {
                        HostsApi hostsApi = new Gson().fromJson(hostsJson, HostsApi.class);
                        Injection.provideNetworkRepository().applyHosts(hostsApi);
                    } catch (Exception ignored) {
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage payload) {
        Crashlytics.log(Log.INFO, "FcmService", "onMessageReceived");

        if (!handleHostsMessage(payload)) {
            sendNotification(payload, this);
        }

    }

    @Override
    public void onNewToken(String token) {
        Log.d("FcmService", "New token received");

        // The token is saved before updateCookies receives the preferences, so anything it reads
        // from them already includes the new token.
        AppPreferences.getInstance().setPushToken(token);
        CookieUtil.updateCookies(AppPreferences.getInstance());
    }
}
