// Stand-in for the droid4me framework: the AppCompat activity base class; once created, its display objects
// are retrieved, then its business objects, then its display is filled and synchronized.
package com.talvovel.droid4me.support.v7.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.app.LifeCycleDelegate;
import com.talvovel.droid4me.app.Smartable;

public abstract class SmartAppCompatActivity<A>
    extends AppCompatActivity
    implements Smartable<A>
{

  private final LifeCycleDelegate<A> lifeCycleDelegate = new LifeCycleDelegate<>(this);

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

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    lifeCycleDelegate.onCreate();
    onRetrieveDisplayObjects();
    lifeCycleDelegate.retrieveAndDisplay(true, true, null);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    lifeCycleDelegate.fire(InterceptorEvent.onResume);
  }

  @Override
  protected void onPause()
  {
    lifeCycleDelegate.fire(InterceptorEvent.onPause);
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    lifeCycleDelegate.onDestroy();
    super.onDestroy();
  }

}
