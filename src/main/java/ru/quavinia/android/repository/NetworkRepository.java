/*
 * Holds the app's list of API host names and fixed host-to-address mappings as a process-wide
 * singleton. At construction it merges hosts saved in preferences with the "addresses" JSON from
 * Firebase Remote Config, then ensures the default host name is present. Later updates, such as
 * those from push messages, arrive through applyHosts, which merges or replaces the lists and
 * writes them back to preferences. The loading flag suppresses that write while the startup merge
 * runs.
 */
package ru.quavinia.android.repository;

import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.HostAddress;
import ru.quavinia.android.vo.HostsApi;

public class NetworkRepository {

    /**
     * Per host name, the resolved addresses in insertion order; the LinkedHashSet drops repeated
     * addresses.
     */
    private Map<String, Set<InetAddress>> resolvedAddresses = new HashMap<>();

    private List<String> hostNames = new ArrayList<>();

    private List<HostAddress> hostAddresses = new ArrayList<>();

    private FirebaseRemoteConfig remoteConfig;

    private AppPreferences preferences;

    private static NetworkRepository instance;

    /**
     * True only inside loadHosts; persistHosts checks it so the startup merge does not write back
     * to preferences step by step.
     */
    private boolean loading = false;

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore theirs.
     */
    public static NetworkRepository getInstance(FirebaseRemoteConfig remoteConfig, AppPreferences preferences) {
        if (instance == null) {
            instance = new NetworkRepository(remoteConfig, preferences);
        }
        return instance;
    }


    private NetworkRepository(FirebaseRemoteConfig remoteConfig, AppPreferences preferences) {
        this.remoteConfig = remoteConfig;
        this.preferences = preferences;
        loadHosts();
        // Added after loadHosts, so the default name is not written to preferences until a later
        // applyHosts persists the lists.
        if (!hostNames.contains("api.service.example")) {
            hostNames.add("api.service.example");
        }
    }

    private void resolveHost(String hostname, String address) {
        Set<InetAddress> alreadyResolved = resolvedAddresses.get(hostname);
        if (alreadyResolved == null) {
            alreadyResolved = new LinkedHashSet<>();
            resolvedAddresses.put(hostname, alreadyResolved);
        }
        try {
            // A textual IP literal is converted without a lookup; a host name makes getByName
            // perform a DNS lookup on the calling thread, and an unresolvable value is silently
            // skipped.
            alreadyResolved.add(InetAddress.getByName(address));
        } catch (UnknownHostException ignore) {
        }
    }

    /**
     * With clear set, both the resolved map and the list are emptied before adding, so the new
     * list replaces the old one rather than merging into it.
     */
    private void addHostAddresses(List<HostAddress> hostAddresses, boolean clear) {
        if (clear) {
            resolvedAddresses.clear();
            this.hostAddresses.clear();
        }
        for (HostAddress address: hostAddresses) {
            // Entries with an empty host or address are skipped entirely; list duplicates are
            // detected with HostAddress.equals, but resolution still runs and the set absorbs a
            // repeated address.
            if (!TextUtils.isEmpty(address.getHost()) && !TextUtils.isEmpty(address.getAddress())) {
                if (!this.hostAddresses.contains(address)) {
                    this.hostAddresses.add(address);
                }

                resolveHost(address.getHost(), address.getAddress());
            }
        }
    }

    private void addHostNames(List<String> hostNames, boolean clear) {
        if (clear) {
            this.hostNames.clear();
        }

        for (String address: hostNames) {
            if (!this.hostNames.contains(address)) {
                this.hostNames.add(address);
            }
        }
    }

    public void applyHosts(HostsApi hostsApi) {
        if (hostsApi == null) {
            return;
        }

        // A clear flag takes effect only when its list is non-null; clearHostNames with a null
        // name list keeps the existing names.
        if (hostsApi.getHostNames() != null) {
            addHostNames(hostsApi.getHostNames(), hostsApi.isClearHostNames());
        }

        if (hostsApi.getAddresses() != null) {
            addHostAddresses(hostsApi.getAddresses(), hostsApi.isClearAddresses());
        }

        persistHosts();
    }

    /**
     * Preferences are applied first, then Remote Config, so the remote clear flags can wipe out
     * what preferences loaded.
     */
    public void loadHosts() {
        loading = true;
        // first, get from preferences
        applyHosts(preferences.getHostsApi());

        // next, from firebase remote config
        String hostsString = remoteConfig.getString("addresses");
        if (!TextUtils.isEmpty(hostsString)) {
            try {
                applyHosts(new Gson().fromJson(hostsString, HostsApi.class));
            } catch (Exception ignored) {
            }
        }
        loading = false;
    }

    public void persistHosts() {
        if (loading) {
            return;
        }
        // Writes the current names and addresses to preferences, replacing whatever HostsApi was
        // stored before.
        HostsApi hostsApi = new HostsApi(hostNames, hostAddresses);
        preferences.setHostsApi(hostsApi);
    }
}
