/*
 * Stand-in for GCM Network Manager's GcmTaskService: the service whose onRunTask GcmNetworkManager calls, on a worker
 * thread, for each task scheduled for it.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService
    extends Service
{

  /**
   * Runs the task on a worker thread and returns 0 (done) or 1 (to be run again later).
   */
  public abstract int onRunTask(TaskParams params);

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * Gives a service that GcmNetworkManager created itself its application context.
   */
  final void attach(Context context)
  {
    attachBaseContext(context);
  }

}
