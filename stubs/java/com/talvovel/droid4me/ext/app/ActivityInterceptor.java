// Stand-in for the droid4me framework: installs the aggregates of the Smart activities and fragments when they
// are created, applies their annotations, and tells the activity aggregate which fragment is opened.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

public abstract class ActivityInterceptor
    implements ActivityController.Interceptor
{

  /**
   * Saves business objects into the instance state of a component; the application keeps none in it, so
   * there is nothing to save or restore.
   */
  public static class BusinessObjectsContainer
  {

    public void onSaveInstanceState(Bundle outState)
    {
    }

    /**
     * @param savedInstanceState may be null
     */
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

  }

  protected abstract ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity,
      Smartable<?> smartable, ActivityAnnotations.ActivityAnnotation annotation);

  protected abstract FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(
      Smartable<?> smartable, ActivityAnnotations.FragmentAnnotation annotation);

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (component instanceof Smartable == false)
    {
      return;
    }
    final Smartable smartable = (Smartable) component;
    final ActivityAggregate<?> activityAggregate = activity instanceof Smartable
        && ((Smartable<?>) activity).getAggregate() instanceof ActivityAggregate
        ? (ActivityAggregate<?>) ((Smartable<?>) activity).getAggregate() : null;
    if (event == InterceptorEvent.onCreate)
    {
      if (component == activity)
      {
        final ActivityAggregate<?> aggregate = instantiateActivityAggregate(activity, smartable,
            activity.getClass().getAnnotation(ActivityAnnotations.ActivityAnnotation.class));
        smartable.setAggregate(aggregate);
        aggregate.applyActivityAnnotation();
      }
      else
      {
        final ActivityAnnotations.FragmentAnnotation annotation = component.getClass().getAnnotation(
            ActivityAnnotations.FragmentAnnotation.class);
        smartable.setAggregate(instantiateFragmentAggregate(smartable, annotation));
        if (annotation != null && annotation.surviveOnConfigurationChanged() && component instanceof Fragment)
        {
          ((Fragment) component).setRetainInstance(true);
        }
      }
    }
    else if (event == InterceptorEvent.onResume && component instanceof SmartFragment && activityAggregate != null)
    {
      activityAggregate.openedFragment = (SmartFragment<?>) component;
    }
    else if (event == InterceptorEvent.onDestroy && activityAggregate != null
        && activityAggregate.openedFragment == component)
    {
      activityAggregate.openedFragment = null;
    }
  }

}
