// Stand-in for the droid4me framework: the aggregate of a Smart activity, which applies its ActivityAnnotation
// and knows the fragment opened last.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

public abstract class ActivityAggregate<SA extends SmartApplication>
{

  protected final Activity activity;

  private final ActivityAnnotations.ActivityAnnotation activityAnnotation;

  /**
   * The SmartFragment of the activity resumed last, until it is destroyed.
   */
  SmartFragment<?> openedFragment;

  /**
   * @param smartable the activity, as a Smartable
   */
  public ActivityAggregate(Activity activity, Smartable<?> smartable, ActivityAnnotations.ActivityAnnotation annotation)
  {
    this.activity = activity;
    this.activityAnnotation = annotation;
  }

  public abstract SA getApplication();

  protected abstract Object getActionBar(Activity activity);

  public SmartFragment<?> getOpenedFragment()
  {
    return openedFragment;
  }

  void applyActivityAnnotation()
  {
    if (activityAnnotation == null)
    {
      return;
    }
    if (activityAnnotation.contentViewIdentifier() != -1)
    {
      activity.setContentView(activityAnnotation.contentViewIdentifier());
    }
    if (activityAnnotation.toolbarIdentifier() != -1 && activity instanceof AppCompatActivity)
    {
      ((AppCompatActivity) activity).setSupportActionBar(activity.findViewById(activityAnnotation.toolbarIdentifier()));
    }
    if (activityAnnotation.fragmentClass() != Object.class && activity instanceof FragmentActivity)
    {
      final FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
      // After a re-creation, the fragment manager has already restored the fragment
      if (fragmentManager.findFragmentById(activityAnnotation.fragmentContainerIdentifier()) == null)
      {
        final Fragment fragment;
        try
        {
          fragment = (Fragment) activityAnnotation.fragmentClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException exception)
        {
          throw new IllegalStateException("Cannot instantiate " + activityAnnotation.fragmentClass(), exception);
        }
        fragmentManager.beginTransaction().add(activityAnnotation.fragmentContainerIdentifier(), fragment,
            activityAnnotation.fragmentClass().getName()).commit();
      }
    }
  }

}
