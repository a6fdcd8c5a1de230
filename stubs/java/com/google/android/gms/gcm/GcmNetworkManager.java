/*
 * Stand-in for GCM Network Manager: schedules a OneoffTask within the running process, on the device's clock (the
 * main thread's). At the start of its execution window, once the device is connected to a network, a worker thread
 * creates the task's GcmTaskService, gives it the application context and runs onRunTask with the task's tag and
 * extras; a result of 1 (RESULT_RESCHEDULE) runs it again after an exponential back-off starting at 30 seconds.
 */
package com.google.android.gms.gcm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class GcmNetworkManager
{

  private static final String TAG = "GcmNetworkManager";

  private static final int RESULT_RESCHEDULE = 1;

  private static final long BACKOFF_SECONDS = 30;

  private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    final Thread thread = new Thread(runnable, TAG);
    thread.setDaemon(true);
    return thread;
  });

  private static GcmNetworkManager instance;

  public static synchronized GcmNetworkManager getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new GcmNetworkManager(context.getApplicationContext());
    }
    return instance;
  }

  private final Context context;

  /**
   * The pending task per service and tag; its planned run is posted with the task as token.
   */
  private final Map<String, OneoffTask> pendingTasks = new HashMap<>();

  private final Handler clock = new Handler(Looper.getMainLooper());

  private GcmNetworkManager(Context context)
  {
    this.context = context;
  }

  public void schedule(OneoffTask task)
  {
    final String key = task.service.getName() + "/" + task.tag;
    synchronized (pendingTasks)
    {
      if (pendingTasks.containsKey(key))
      {
        // As with the library, a pending task with the same tag is replaced only when asked to
        if (task.updateCurrent == false)
        {
          return;
        }
        clock.removeCallbacksAndMessages(pendingTasks.get(key));
      }
      pendingTasks.put(key, task);
      plan(key, task, task.windowStart, 0);
    }
  }

  private void plan(String key, OneoffTask task, long delaySeconds, int failures)
  {
    final Runnable start = () -> worker.execute(() -> run(key, task, failures));
    clock.postAtTime(start, task, SystemClock.uptimeMillis() + delaySeconds * 1000);
  }

  private void run(String key, OneoffTask task, int failures)
  {
    if (areRequirementsMet() == false)
    {
      replanIfPending(key, task, BACKOFF_SECONDS, failures);
      return;
    }
    int result;
    try
    {
      final GcmTaskService service = task.service.getDeclaredConstructor().newInstance();
      service.attach(context);
      service.onCreate();
      try
      {
        result = service.onRunTask(new TaskParams(task.tag, task.extras));
      }
      finally
      {
        service.onDestroy();
      }
    }
    catch (Exception exception)
    {
      Log.e(TAG, "Cannot run the task '" + task.tag + "' of " + task.service.getName(), exception);
      result = RESULT_RESCHEDULE;
    }
    if (result == RESULT_RESCHEDULE)
    {
      replanIfPending(key, task, BACKOFF_SECONDS << failures, failures + 1);
    }
    else
    {
      synchronized (pendingTasks)
      {
        if (pendingTasks.get(key) == task)
        {
          pendingTasks.remove(key);
        }
      }
    }
  }

  private void replanIfPending(String key, OneoffTask task, long delaySeconds, int failures)
  {
    synchronized (pendingTasks)
    {
      // A task replaced in the meantime is not run again
      if (pendingTasks.get(key) == task)
      {
        plan(key, task, delaySeconds, failures);
      }
    }
  }

  private boolean areRequirementsMet()
  {
    // The only requirement asked: a connected network (0), without charging
    final NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

}
