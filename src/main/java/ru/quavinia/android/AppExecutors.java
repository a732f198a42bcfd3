/*
 * Lazily creates one shared holder of three executors. The single-thread executor runs tasks one
 * at a time in submission order, the pool runs up to three at once, and the main-thread executor
 * posts each task to the main looper.
 */
package ru.quavinia.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process-wide executors: one background thread for billing work, a pool for network loads and
 * the main thread.
 */
public class AppExecutors {
    private static AppExecutors instance;

    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private final Executor networkIO = Executors.newFixedThreadPool(3);
    private final Executor mainThreadExecutor = command -> new Handler(Looper.getMainLooper()).post(command);

    /**
     * Synchronized so two threads racing on the first call still create only one instance.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor backgroundExecutor() {
        return backgroundExecutor;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThreadExecutor() {
        return mainThreadExecutor;
    }
}
