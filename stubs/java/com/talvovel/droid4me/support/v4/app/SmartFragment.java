// Stand-in for the droid4me framework: the support fragment base class; its business objects are retrieved
// once the view and activity are created, then its display is filled and synchronized.
package com.talvovel.droid4me.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.app.LifeCycleDelegate;
import com.talvovel.droid4me.app.Smartable;

public abstract class SmartFragment<A>
    extends Fragment
    implements Smartable<A>
{

  private final LifeCycleDelegate<A> lifeCycleDelegate = new LifeCycleDelegate<>(this);

  /**
   * The life cycle runs once per instance: a view created again (back stack, retained instance) is left to
   * the fragment itself.
   */
  private boolean lifeCycleStarted;

  @Override
  public A getAggregate()
  {
    return lifeCycleDelegate.getAggregate();
  }

  @Override
  public void setAggregate(A aggregate)
  {
    lifeCycleDelegate.setAggregate(aggregate);
  }

  @Override
  public Handler getHandler()
  {
    return lifeCycleDelegate.getHandler();
  }

  @Override
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    lifeCycleDelegate.refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
  }

  /**
   * The fragment's view, which the support library 28 only gives through getView(); throws when there is none.
   */
  public final View requireView()
  {
    final View view = getView();
    if (view == null)
    {
      throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView()");
    }
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    lifeCycleDelegate.onCreate();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    if (getView() != null)
    {
      lifeCycleDelegate.fire(InterceptorEvent.onContentChanged);
    }
    if (lifeCycleStarted == false)
    {
      lifeCycleStarted = true;
      onRetrieveDisplayObjects();
      lifeCycleDelegate.retrieveAndDisplay(true, true, null);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    lifeCycleDelegate.fire(InterceptorEvent.onResume);
  }

  @Override
  public void onDestroy()
  {
    lifeCycleDelegate.onDestroy();
    super.onDestroy();
  }

}
