// Stand-in for the droid4me framework: follows the network connectivity of the device and tells the
// application and the resumed Smart activity of its changes.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public abstract class ConnectivityListener
    implements ActivityController.Interceptor
{

  private final Context context;

  private volatile boolean hasConnectivity;

  private Activity resumedActivity;

  /**
   * Listens to the connectivity changes for the life of the process.
   */
  public ConnectivityListener(Context context)
  {
    this.context = context;
    hasConnectivity = computeConnectivity();
    context.registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        final boolean connectivity = computeConnectivity();
        if (connectivity != hasConnectivity)
        {
          hasConnectivity = connectivity;
          notifyServices(connectivity);
          if (resumedActivity instanceof Smarted)
          {
            updateActivity((Smarted<?>) resumedActivity);
          }
        }
      }
    }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  public boolean hasConnectivity()
  {
    return hasConnectivity;
  }

  /**
   * Keeps track of the resumed activity.
   */
  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (component != activity)
    {
      return;
    }
    if (event == InterceptorEvent.onResume)
    {
      resumedActivity = activity;
    }
    else if (event == InterceptorEvent.onPause && resumedActivity == activity)
    {
      resumedActivity = null;
    }
  }

  /**
   * Called on the UI thread with the resumed Smart activity when the connectivity changes.
   */
  protected abstract void updateActivity(Smarted<?> smartActivity);

  /**
   * Called on the UI thread when the connectivity changes.
   */
  protected abstract void notifyServices(boolean connectivity);

  private boolean computeConnectivity()
  {
    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

}
