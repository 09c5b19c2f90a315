package com.opentok.runtime;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class Workers {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public static ExecutorService getExecutorService() {
        return executor;
    }

    public static ScheduledExecutorService getScheduledExecutorService() {
        return scheduler;
    }

    public static void submitToMainLoop(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
