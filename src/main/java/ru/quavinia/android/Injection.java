/*
 * Assembles what the activity needs from process-wide singletons. The view model factory gets the
 * billing repository from getOrCreate, the preferences and the shared executors. The network
 * repository gets remote config and preferences. AppPreferences.init must already have run, or
 * null preferences are passed along.
 */
package ru.quavinia.android;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ru.quavinia.android.repository.NetworkRepository;
import ru.quavinia.android.ui.BillingViewModelFactory;
import ru.quavinia.android.ui.WebBillingRepository;
import ru.quavinia.android.utils.AppPreferences;

public class Injection {
    public static ViewModelProvider.Factory provideViewModelFactory(Activity activity) {
        Context context = activity.getApplicationContext();
        AppPreferences preferences = AppPreferences.getInstance();
        WebBillingRepository repository = WebBillingRepository.Companion.getOrCreate(
                activity.getApplication(), preferences, AppExecutors.getInstance(), context);
        return new BillingViewModelFactory(activity, context, repository, preferences);
    }

    public static NetworkRepository provideNetworkRepository() {
        return NetworkRepository.getInstance(FirebaseRemoteConfig.getInstance(), AppPreferences.getInstance());
    }
}
