/*
 * Helpers shared by the tests. reset empties the recording fakes and nulls singleton fields by
 * reflection, and should run in @Before so state does not carry over between tests. start and
 * settle launch the activity and drain its queued work. await polls for a condition, while record
 * and eventNames read back what was captured.
 */
package ru.quavinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.android.billingclient.api.BillingStore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import ru.quavinia.android.firebase.AnalyticsUtils;
import ru.quavinia.android.repository.NetworkRepository;
import ru.quavinia.android.repository.PayInfoController;
import ru.quavinia.android.ui.AppWebActivity;
import ru.quavinia.android.ui.WebBillingRepository;

/** Puts the process-wide state back between tests, as a new process would have it. */
public final class TestSupport {
    public static void reset() throws Exception {
        BillingStore.reset();
        FirebaseAnalytics.events.clear();
        YandexMetrica.events.clear();
        YandexMetrica.revenues.clear();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.logs.clear();
        crashlytics.keys.clear();
        crashlytics.exceptions.clear();
        // Empty defaults drop any remote config value an earlier test set, such as the addresses
        // key.
        FirebaseRemoteConfig.getInstance().setDefaults(new HashMap<>());
        // Lets the once-per-process billing report fire again.
        AnalyticsUtils.billingProblemReported = false;
        clearInstance(WebBillingRepository.class);
        clearInstance(NetworkRepository.class);
    }

    /**
     * The class must declare a static field named instance, or NoSuchFieldException is thrown.
     */
    public static void clearInstance(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Launches AppWebActivity as Android does and lets its start finish. */
    public static PayInfoController start() throws InterruptedException {
        AppWebActivity activity = Robolectric.buildActivity(AppWebActivity.class).setup().get();
        settle();
        return activity.payInfoController;
    }

    /** Runs the main thread and the billing thread until neither has work left. */
    public static void settle() throws InterruptedException {
        // Several rounds, because a billing task may post to the main thread and a main-thread
        // task may queue more billing work.
        for (int i = 0; i < 5; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The latch task runs after everything already queued on the single billing thread, so
            // its countdown means that queue is drained; a timeout after five seconds does not
            // fail the test.
            AppExecutors.getInstance().backgroundExecutor().execute(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles the looper on every 10 ms poll so posted callbacks run, and fails after ten
        // seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not reached in time");
            }
            Thread.sleep(10);
        }
    }

    public static <T> List<T> record(LiveData<T> liveData) {
        List<T> values = new ArrayList<>();
        // The observer is never removed here; if the LiveData already holds a value, it is
        // recorded at once.
        liveData.observeForever(values::add);
        return values;
    }

    public static List<String> eventNames() {
        List<String> names = new ArrayList<>();
        // Keeps only the event names, in logging order.
        FirebaseAnalytics.events.forEach(event -> names.add(event.first));
        return names;
    }
}
