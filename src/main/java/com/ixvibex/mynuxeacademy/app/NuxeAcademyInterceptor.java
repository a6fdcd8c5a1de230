/*
 * Connects the app's aggregates to droid4me's activity interceptor. When the framework needs an
 * aggregate, these factory methods return a NuxeAcademyActivityAggregate for an activity or a
 * NuxeAcademyFragmentAggregate for a fragment. The interceptor keeps no state, and each call
 * builds a new aggregate.
 */
package com.ixvibex.mynuxeacademy.app;

import android.app.Activity;

import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAggregate;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.ActivityInterceptor;
import com.talvovel.droid4me.ext.app.FragmentAggregate;

/**
 * Serves as a Interceptor for MyNuxeAcademy Activities and Fragments.
 *
 */
public final class NuxeAcademyInterceptor
    extends ActivityInterceptor
{

  @Override
  protected ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity, Smartable smartable, ActivityAnnotations.ActivityAnnotation annotation)
  {
    return new NuxeAcademyActivityAggregate(activity, smartable, annotation);
  }

  @Override
  protected FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(Smartable smartable, ActivityAnnotations.FragmentAnnotation annotation)
  {
    // The smartable is passed on as the fragment object of the new aggregate.
    return new NuxeAcademyFragmentAggregate(smartable, annotation);
  }

}
