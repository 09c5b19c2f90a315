package com.opentok.runtime;

import android.os.*;

import java.util.concurrent.*;

public class Workers {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public static ExecutorService getExecutorService() { return executor; }

    public static ScheduledExecutorService getScheduledExecutorService() { return scheduler; }

    public static void submitToMainLoop(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
}
