/*
 * Both getters return one shared two-thread scheduled pool; submitToMainLoop posts to the Android
 * main thread through a new Handler each time.
 */
package com.opentok.runtime;

import android.os.*;

import java.util.concurrent.*;

public class Workers {

    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public static ExecutorService getExecutorService() { return scheduler; }

    public static ScheduledExecutorService getScheduledExecutorService() { return scheduler; }

    public static void submitToMainLoop(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
}
