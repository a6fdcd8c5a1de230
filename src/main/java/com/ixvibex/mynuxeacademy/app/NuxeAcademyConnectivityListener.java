package com.ixvibex.mynuxeacademy.app;

import android.content.Context;

import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.app.ConnectivityListener;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.download.BitmapDownloader;

/**
 * Serves to listen to the changes on the {@link android.net.ConnectivityManager
 * Connectivity} status.
 */
public final class NuxeAcademyConnectivityListener
    extends ConnectivityListener
{

  public NuxeAcademyConnectivityListener(Context context)
  {
    super(context);
  }

  /**
   * Left empty, so connectivity changes never update the activities themselves.
   */
  @Override
  protected void updateActivity(Smarted<?> smartActivity)
  {
  }

  @Override
  protected void notifyServices(boolean connectivity)
  {
    if (SmartApplication.isOnCreatedDone() == false)
    {
      // The system is broadcasting the connectivity status before the application has had yet the time to initialize itself
      return;
    }
    // The services get the new status before the bitmap downloaders.
    NuxeAcademyServices.getInstance().setConnected(connectivity);

    // We need to notify the bitmap downloaders
    for (int count = 0; count < BitmapDownloader.INSTANCES_COUNT; count++)
    {
      // Every downloader index from 0 to INSTANCES_COUNT - 1 receives the same status.
      BitmapDownloader.getInstance(count).setConnected(connectivity);
    }
  }

}
