package com.ixvibex.mynuxeacademy.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.ExceptionHandlers;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.ActivityInterceptor;
import com.talvovel.droid4me.ext.app.FragmentAggregate;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

/**
 * Instance-based, this class will be used as an aggregate to the regular Android fragments
 * for the MyNuxeAcademy application. It contains all the code to be shared amongst all
 * the fragments from the application.
 *
 */
public final class NuxeAcademyFragmentAggregate
    extends FragmentAggregate<NuxeAcademyApplication, SmartAppCompatActivity<NuxeAcademyActivityAggregate>>
    implements LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregateProvider
{

  /**
   * Each fragment gets its own instances, kept apart from those of the hosting activity's
   * aggregate.
   */
  private final LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate loadingErrorAndRetryAggregate = new LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate();

  private final LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper businessObjectsUnavailableExceptionKeeper = new LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper();

  /**
   * Filled and read only through onSaveInstanceState and onRestoreInstanceState below.
   */
  private final ActivityInterceptor.BusinessObjectsContainer businessObjectsContainer = new ActivityInterceptor.BusinessObjectsContainer();

  /**
   * @param fragment   the fragment that is using the current aggregate
   * @param annotation the annotation that is associated to {@code fragment}
   */
  public NuxeAcademyFragmentAggregate(Object fragment, ActivityAnnotations.FragmentAnnotation annotation)
  {
    super(fragment, annotation);
  }

  /**
   * Suppresses the lint API-level warning raised by the native fragment branch.
   */
  @SuppressLint("NewApi")
  @Override
  public NuxeAcademyApplication getApplication()
  {
    // A null native fragment means the aggregate wraps a support fragment. getActivity() returns
    // null while the fragment is detached, and the call then throws a NullPointerException.
    if (fragment != null)
    {
      return (NuxeAcademyApplication) fragment.getActivity().getApplication();
    } else
    {
      return (NuxeAcademyApplication) supportFragment.getActivity().getApplication();
    }
  }

  @Override
  public LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate()
  {
    return loadingErrorAndRetryAggregate;
  }

  @Override
  public LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper()
  {
    return businessObjectsUnavailableExceptionKeeper;
  }

  @Override
  protected Object getActionBar(Activity activity)
  {
    // The host activity must be a SmartAppCompatActivity.
    return ((SmartAppCompatActivity) activity).getSupportActionBar();
  }

  /**
   * To call when a {@link com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException
   * BusinessObjectUnavailableException} is being raised.
   *
   * @param exception the exception that will be remembered by the current aggregate
   */
  public void rememberBusinessObjectUnavailableException(LifeCycle.BusinessObjectUnavailableException exception)
  {
    // Only one exception is kept, and a later call replaces the earlier one.
    businessObjectsUnavailableExceptionKeeper.setException(exception);
  }

  /**
   * To call when the {@link com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException
   * BusinessObjectUnavailableException} is being handled.
   */
  public void forgetException()
  {
    // Sets the kept exception back to null.
    businessObjectsUnavailableExceptionKeeper.setException(null);
  }

  /**
   * @param activity  the activity in which the exception is displayed
   * @param smartable the {@link Smartable} instance which has raised the underlying exception
   * @param exception the {@link LifeCycle.BusinessObjectUnavailableException}, which is remembered until it is checked
   *                  later on through {@link #checkException()}
   */
  public void showBusinessObjectUnavailableException(Activity activity, Smartable<?> smartable, LifeCycle.BusinessObjectUnavailableException exception)
  {
    // The exception is stored before it is displayed, so it is already kept while the error view
    // is shown.
    rememberBusinessObjectUnavailableException(exception);
    loadingErrorAndRetryAggregate.showBusinessObjectUnavailableException(activity, smartable, exception);
  }

  /**
   * Checks whether an {@link LifeCycle.BusinessObjectUnavailableException} has been already incurred. If this is the case
   * it is raised again.
   *
   * @throws LifeCycle.BusinessObjectUnavailableException the remembered exception, if any
   */
  public void checkException()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    businessObjectsUnavailableExceptionKeeper.checkException();
  }

  /**
   * These are not overrides. The owning fragment has to forward its own save and restore calls
   * here, or the container never sees the Bundle.
   */
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
    businessObjectsContainer.onRestoreInstanceState(savedInstanceState);
  }

  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    businessObjectsContainer.onSaveInstanceState(savedInstanceState);
  }

  public final NuxeAcademyConnectivityListener getConnectivityListener()
  {
    return (NuxeAcademyConnectivityListener) getApplication().getConnectivityListener();
  }

  @SuppressWarnings("unchecked")
  public final ExceptionHandlers.DefaultExceptionHandler getExceptionHandler()
  {
    return (ExceptionHandlers.DefaultExceptionHandler) ActivityController.getInstance().getExceptionHandler();
  }

}
