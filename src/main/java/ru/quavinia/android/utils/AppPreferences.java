/*
 * Wraps one private SharedPreferences file. Structured values are stored as Gson JSON strings
 * under fixed keys and read back through TypeTokens, while the push token is a plain string.
 * getInstance returns null until init runs. Writes use apply(), so later reads in the process see
 * them at once while disk writes happen in the background.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.EvictingQueue;
import com.google.common.collect.ForwardingCollection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.quavinia.android.vo.HostsApi;

/**
 * The app's settings, kept in SharedPreferences so that they survive a restart. The Application
 * class sets it up before any component runs.
 */
public class AppPreferences {
    /**
     * Queue capacity: adding a 101st id evicts the oldest one.
     */
    private static final int SENT_MESSAGE_IDS_KEPT = 100;

    private static AppPreferences instance;

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so a passed activity is not
        // retained; calling init again replaces the instance.
        instance = new AppPreferences(context.getApplicationContext());
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /** Product id to the invoice id that its purchase was started with. */
    public HashMap<String, String> getUnconsumedInvoices() {
        HashMap<String, String> invoices = read("unconsumed_invoices", new TypeToken<HashMap<String, String>>() {}.getType());
        // An absent key yields a new empty map instead of null, so callers can add entries and
        // write it back.
        return invoices == null ? new HashMap<>() : invoices;
    }

    public void setUnconsumedInvoices(HashMap<String, String> invoices) {
        write("unconsumed_invoices", invoices);
    }

    /** Ids of the latest push messages shown, oldest dropped first. */
    public synchronized ForwardingCollection<String> getSentMessageIds() {
        // Rebuilt from storage on every call, so the returned queue is a detached copy and adding
        // to it directly persists nothing.
        EvictingQueue<String> ids = EvictingQueue.create(SENT_MESSAGE_IDS_KEPT);
        List<String> stored = read("sent_message_ids", new TypeToken<List<String>>() {}.getType());
        if (stored != null) {
            ids.addAll(stored);
        }
        return ids;
    }

    /**
     * Synchronized with the getter so the read, add and write cannot interleave with a concurrent
     * add and lose an id.
     */
    public synchronized void addSentMessageId(String messageId) {
        ForwardingCollection<String> ids = getSentMessageIds();
        ids.add(messageId);
        // Written as a plain list, oldest first, matching the List type that the getter reads
        // back.
        write("sent_message_ids", new ArrayList<>(ids));
    }

    public HostsApi getHostsApi() {
        // Null until a hosts value has been saved.
        return read("hosts_api", HostsApi.class);
    }

    public void setHostsApi(HostsApi hostsApi) {
        write("hosts_api", hostsApi);
    }

    public String getPushToken() {
        return preferences.getString("push_token", null);
    }

    public void setPushToken(String token) {
        preferences.edit().putString("push_token", token).apply();
    }

    private <T> T read(String key, Type type) {
        String json = preferences.getString(key, null);
        // Returns null for an absent key; a malformed stored string makes fromJson throw.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void write(String key, Object value) {
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }
}
