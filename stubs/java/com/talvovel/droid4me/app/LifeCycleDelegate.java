// Stand-in for the droid4me framework: the life-cycle driver shared by SmartAppCompatActivity and SmartFragment
// (aggregate, UI handler, broadcast listener, business objects retrieved on a worker thread, interceptor events).
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * @param <A> the aggregate type of the component
 */
public final class LifeCycleDelegate<A>
{

  /**
   * The activity or the support fragment driven.
   */
  private final Smartable<A> smartable;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private A aggregate;

  private LocalBroadcastManager localBroadcastManager;

  private BroadcastReceiver broadcastReceiver;

  public LifeCycleDelegate(Smartable<A> smartable)
  {
    this.smartable = smartable;
  }

  public A getAggregate()
  {
    return aggregate;
  }

  public void setAggregate(A aggregate)
  {
    this.aggregate = aggregate;
  }

  public Handler getHandler()
  {
    return handler;
  }

  /**
   * To call once the component is created: its aggregate is installed and its broadcast listener registered.
   */
  public void onCreate()
  {
    localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    fire(InterceptorEvent.onCreate);
    if (smartable instanceof AppPublics.BroadcastListenerProvider)
    {
      final AppPublics.BroadcastListener listener = ((AppPublics.BroadcastListenerProvider) smartable).getBroadcastListener();
      final IntentFilter intentFilter = listener.getIntentFilter();
      if (intentFilter != null)
      {
        broadcastReceiver = new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent)
          {
            listener.onReceive(intent);
          }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
      }
    }
  }

  public void onDestroy()
  {
    if (broadcastReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }
    fire(InterceptorEvent.onDestroy);
  }

  public void fire(InterceptorEvent event)
  {
    ActivityController.getInstance().onLifeCycleEvent(getActivity(), smartable, event);
  }

  public void refreshBusinessObjectsAndDisplay(final boolean retrieveBusinessObjects, final Runnable onOver,
      boolean immediately)
  {
    final Runnable refresh = new Runnable()
    {
      @Override
      public void run()
      {
        retrieveAndDisplay(retrieveBusinessObjects, false, onOver);
      }
    };
    if (immediately)
    {
      refresh.run();
    }
    else
    {
      handler.post(refresh);
    }
  }

  /**
   * To call on the UI thread. Retrieves the business objects (on a worker thread under the asynchronous
   * policy), then on the UI thread fills the display when asked, synchronizes it and runs {@code onOver}.
   * What these steps throw goes to the exception handler.
   */
  public void retrieveAndDisplay(final boolean retrieveBusinessObjects, final boolean fulfill, final Runnable onOver)
  {
    fire(InterceptorEvent.onRetrieveBusinessObjectsStarted);
    sendLoadingIntent(true);
    final Runnable retrieval = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          if (retrieveBusinessObjects)
          {
            smartable.onRetrieveBusinessObjects();
          }
        }
        catch (Throwable throwable)
        {
          sendLoadingIntent(false);
          ActivityController.getInstance().handleException(getActivity(), smartable, throwable);
          return;
        }
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            sendLoadingIntent(false);
            if (isAlive() == false)
            {
              return;
            }
            try
            {
              if (fulfill)
              {
                smartable.onFulfillDisplayObjects();
              }
              smartable.onSynchronizeDisplayObjects();
              if (onOver != null)
              {
                onOver.run();
              }
              fire(InterceptorEvent.onSynchronizeDisplayObjectsDone);
            }
            catch (Throwable throwable)
            {
              ActivityController.getInstance().handleException(getActivity(), smartable, throwable);
            }
          }
        });
      }
    };
    if (smartable.getClass().isAnnotationPresent(LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy.class))
    {
      SmartCommands.execute(retrieval);
    }
    else
    {
      retrieval.run();
    }
  }

  private void sendLoadingIntent(boolean loading)
  {
    if (smartable.getClass().isAnnotationPresent(AppPublics.SendLoadingIntentAnnotation.class))
    {
      localBroadcastManager.sendBroadcast(new Intent(AppPublics.UI_LOAD_ACTION)
          .putExtra(AppPublics.UI_LOAD_ACTION_LOADING_EXTRA, loading)
          .putExtra(AppPublics.UI_LOAD_ACTION_COMPONENT_EXTRA, smartable.getClass().getName()));
    }
  }

  /**
   * @return the activity, or the activity of the fragment (null once detached)
   */
  private Activity getActivity()
  {
    return smartable instanceof Activity ? (Activity) smartable : ((Fragment) smartable).getActivity();
  }

  private boolean isAlive()
  {
    return smartable instanceof Activity ? ((Activity) smartable).isDestroyed() == false
        : ((Fragment) smartable).isAdded();
  }

}
