// Stand-in for an internal of the Raltatia analytics SDK that the first commit lacks: one background
// thread that runs the SDK's tasks in order.
package com.raltatia;

import android.os.Handler;
import android.os.HandlerThread;

public final class TaskRunner {
    public static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("RaltatiaSdkTasks");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private TaskRunner() {
    }

    public static void postTask(Runnable task) {
        handler.post(task);
    }

    public static void postTaskAtFrontOfQueue(Runnable task) {
        handler.postAtFrontOfQueue(task);
    }

    public static void postTaskDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }
}
