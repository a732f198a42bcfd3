/*
 * Robolectric tests of FcmService. Notification messages and data messages must each post one
 * notification with a square large icon. A hosts message must merge into the saved hosts, and a
 * new token must reach the web page cookie. setUp resets process state, registers Picasso's
 * provider for the image load and creates the service through its lifecycle. Posting can finish
 * after the call returns, so the checks poll with await.
 */
package ru.quavinia.android.fcm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quavinia.android.TestSupport.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.PicassoProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.quavinia.android.TestSupport;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.utils.network.CookieUtil;
import ru.quavinia.android.vo.HostAddress;
import ru.quavinia.android.vo.HostsApi;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest {
    /**
     * Deletes the image files after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private FcmService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
        service = Robolectric.buildService(FcmService.class).create().get();
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
    }

    /** A wide picture on this machine, so that the large icon comes out cropped. */
    private String image() throws Exception {
        // newFile throws if photo.jpg already exists, so image() can be called only once per test.
        File file = folder.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file).toString();
    }

    private static RemoteMessage message(String id, String... keysAndValues) {
        Bundle bundle = new Bundle();
        // RemoteMessage reads the message id from this key; sending m-1 twice depends on it.
        bundle.putString("google.message_id", id);
        // Reads the varargs in key and value pairs; an odd count indexes past the end and throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private Notification awaitNotification(String tag) throws InterruptedException {
        // Looks up the tag with notification id 1; the result stays null until posting finishes.
        await(() -> notifications.getNotification(tag, 1) != null);
        return notifications.getNotification(tag, 1);
    }

    @Test
    public void notificationMessageIsPostedOnce() throws Exception {
        // Keys with the gcm.n. prefix carry a notification payload the way FCM delivers one, here
        // with tag chat and a count of 3.
        RemoteMessage message = message("m-1", "gcm.n.e", "1", "gcm.n.title", "Anna", "gcm.n.body", "Hi!",
                "gcm.n.tag", "chat", "gcm.n.notification_count", "3", "gcm.n.image", image());

        service.onMessageReceived(message);

        Notification notification = awaitNotification("chat");
        assertEquals("messages", notification.getChannelId());
        assertEquals("Anna", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // notification_count 3 becomes the notification's number.
        assertEquals(3, notification.number);
        // Android scales it down; a 200x100 picture that was not cropped would stay 2:1
        Bitmap icon = notification.getLargeIcon().getBitmap();
        assertEquals(icon.getWidth(), icon.getHeight());
        assertEquals(NotificationDismissedReceiver.class.getName(),
                shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName());

        // Sending the delete intent stands in for a user dismissal and reaches
        // NotificationDismissedReceiver.
        notification.deleteIntent.send();
        await(() -> FcmService.lastNotificationBuilder == null);

        // Cancelled first, so a size of 0 later shows that the repeat posted nothing, not merely
        // that the old notification was replaced.
        application.getSystemService(NotificationManager.class).cancelAll();
        service.onMessageReceived(message);
        // Waiting until the builder is set again shows that the repeat was handled before nothing
        // posted is asserted.
        await(() -> FcmService.lastNotificationBuilder != null);
        assertEquals(0, notifications.size());
    }

    @Test
    public void dataMessageIsPostedByTheBroadcastHandler() throws Exception {
        // Plain keys without the gcm.n. prefix make a data message that handleBroadcastMessage
        // posts itself; a badge of 0 still yields number 1.
        FcmService.handleBroadcastMessage(message("m-2", "title", "Boris", "body", "Hello", "tag", "chat",
                "badge", "0", "image", image()), application);

        Notification notification = awaitNotification("chat");
        assertEquals("Boris", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, notification.number);
        Bitmap icon = notification.getLargeIcon().getBitmap();
        assertEquals(icon.getWidth(), icon.getHeight());

        // a second message under another tag leaves the first one opening its own message
        FcmService.handleBroadcastMessage(message("m-7", "title", "Vera", "tag", "news"), application);
        awaitNotification("news");
        assertEquals("m-2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message_id"));
    }

    @Test
    public void hostsMessageUpdatesTheHostsAcrossARestart() throws Exception {
        // action hosts carries its JSON under the hosts key; it is saved and nothing is shown.
        service.onMessageReceived(message("m-3", "action", "hosts", "hosts",
                "{\"hostNames\":[\"api2.service.example\"],"
                        + "\"addresses\":[{\"host\":\"api2.service.example\",\"address\":\"127.0.0.1\"}]}"));

        assertEquals(0, notifications.size());
        HostsApi saved = AppPreferences.getInstance().getHostsApi();
        // The saved list starts with a name the message lacked, so incoming names are appended to
        // a known list in order.
        assertEquals(asList("api.service.example", "api2.service.example"), saved.getHostNames());
        assertEquals(asList(new HostAddress("api2.service.example", "127.0.0.1")), saved.getAddresses());

        // a new process loads them back, with remote config's; a bad JSON changes nothing
        TestSupport.clearInstance(ru.quavinia.android.repository.NetworkRepository.class);
        FirebaseRemoteConfig.getInstance().setDefaults(
                Collections.singletonMap("addresses", "{\"hostNames\":[\"api3.service.example\"]}"));
        service.onMessageReceived(message("m-4", "action", "hosts", "hosts", "{bad"));
        assertEquals(saved.getHostNames(), AppPreferences.getInstance().getHostsApi().getHostNames());
        // An empty object adds nothing of its own, but its handling merges in remote config's api3
        // name.
        service.onMessageReceived(message("m-5", "action", "hosts", "hosts", "{}"));

        saved = AppPreferences.getInstance().getHostsApi();
        // Order is known names, then pushed, then remote config's.
        assertEquals(asList("api.service.example", "api2.service.example", "api3.service.example"), saved.getHostNames());
        // Still only the single pair from m-3, since no later message carried addresses.
        assertEquals(1, saved.getAddresses().size());
        assertEquals(0, notifications.size());

        // With clearAddresses true, the message's pairs replace the saved ones instead of joining
        // them.
        service.onMessageReceived(message("m-6", "action", "hosts", "hosts", "{\"clearAddresses\":true,"
                + "\"addresses\":[{\"host\":\"api2.service.example\",\"address\":\"127.0.0.2\"}]}"));
        assertEquals(asList(new HostAddress("api2.service.example", "127.0.0.2")),
                AppPreferences.getInstance().getHostsApi().getAddresses());
    }

    @Test
    public void newTokenReachesTheWebPageCookie() {
        // No await: the token is stored and the cookie set before onNewToken returns.
        service.onNewToken("token-42");

        String cookies = CookieManager.getInstance().getCookie(CookieUtil.SERVICE_URL);
        // contains rather than equals, because the cookie string may hold other cookies; the
        // message argument shows the string on failure.
        assertTrue(cookies, cookies.contains("push_token=token-42"));
    }
}
