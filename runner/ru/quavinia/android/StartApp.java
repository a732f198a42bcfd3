/*
 * Registers Picasso's provider before building the activity, runs the activity through create,
 * start and resume, then idles the main looper so that work posted during startup has run before
 * the controller is read.
 */
package ru.quavinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.ui.AppWebActivity;

/**
 * Starts the app under Robolectric as Android would: the Application (from the manifest), its
 * content providers, then the launcher activity; prints the billing status that the start shows.
 * Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Registered first so that anything the activity's startup asks of Picasso can reach it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        AppWebActivity activity = Robolectric.buildActivity(AppWebActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The field is typed GooglePayInfoController, so that class is a PayInfoController.
        PayInfoController controller = activity.payInfoController;
        System.out.println("Billing status: " + controller.getStatus().getValue().getState()
                + ", connected: " + controller.isConnected()
                + ", connection attempts: " + controller.getStatusCode());
    }
}
