// Stand-in for the droid4me framework: broadcasts intents inside the process, delivered to the registered
// receivers on the UI thread, asynchronously and in the order they were sent.
package com.talvovel.droid4me.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{

  private static final class Registration
  {

    final BroadcastReceiver receiver;

    final IntentFilter filter;

    /**
     * Set when unregistered, so that the broadcasts already sent are not delivered to it.
     */
    volatile boolean unregistered;

    Registration(BroadcastReceiver receiver, IntentFilter filter)
    {
      this.receiver = receiver;
      this.filter = filter;
    }

  }

  private static LocalBroadcastManager instance;

  /**
   * @return the manager of the application the context belongs to
   */
  public static synchronized LocalBroadcastManager getInstance(Context context)
  {
    final Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    if (instance == null || instance.context != applicationContext)
    {
      instance = new LocalBroadcastManager(applicationContext);
    }
    return instance;
  }

  private final Context context;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private final List<Registration> registrations = new ArrayList<>();

  private LocalBroadcastManager(Context context)
  {
    this.context = context;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    registrations.add(new Registration(receiver, filter));
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver)
  {
    for (int index = registrations.size() - 1; index >= 0; index--)
    {
      final Registration registration = registrations.get(index);
      if (registration.receiver == receiver)
      {
        registration.unregistered = true;
        registrations.remove(index);
      }
    }
  }

  /**
   * May be called from any thread.
   *
   * @return true when at least one receiver matches the intent's action
   */
  public boolean sendBroadcast(final Intent intent)
  {
    final List<Registration> matching = new ArrayList<>();
    synchronized (this)
    {
      for (final Registration registration : registrations)
      {
        if (registration.filter.hasAction(intent.getAction()))
        {
          matching.add(registration);
        }
      }
    }
    if (matching.isEmpty())
    {
      return false;
    }
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        for (final Registration registration : matching)
        {
          if (registration.unregistered == false)
          {
            registration.receiver.onReceive(context, intent);
          }
        }
      }
    });
    return true;
  }

}
