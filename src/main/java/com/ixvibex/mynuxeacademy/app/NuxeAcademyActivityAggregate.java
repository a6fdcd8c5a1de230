/*
 * Supplies the per-activity helpers that the droid4me framework asks its aggregate for: the
 * application typed as NuxeAcademyApplication, the support action bar, one loading/error/retry
 * aggregate and one keeper for business-object-unavailable exceptions. Each helper is created with
 * the aggregate and handed back unchanged on every call. The nested manager binds to an
 * error-and-retry layout, sets its message, connects the retry button to the caller's callback and
 * makes the layout visible. Two shortcuts reach the application's connectivity listener and the
 * controller's exception handler by casting, so those objects must be of the cast types.
 */
package com.ixvibex.mynuxeacademy.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.ExceptionHandlers;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAggregate;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

/**
 * Instance-based, this class will be used as an aggregate to the regular Android
 * {@link android.app.Activity Activity} for the MyNuxeAcademy
 * application. It contains all the code to be shared amongst all the
 * {@link android.app.Activity Activity} from the application.
 *
 */
public final class NuxeAcademyActivityAggregate
    extends ActivityAggregate<NuxeAcademyApplication>
    implements LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregateProvider
{

  /**
   * Shows the error and retry view, and triggers the retry when it is clicked.
   *
   */
  public static final class NuxeAcademyErrorAndRetryManager
      implements LoadingAndErrorInterceptor.ErrorAndRetryManager
  {

    private final View errorAndRetry;

    private final TextView errorText;

    private final View retry;

    /**
     * The three views are looked up once inside the given layout and reused by every later
     * showError and hide call, so that layout must contain the errorAndRetry, errorText and retry
     * ids.
     */
    public NuxeAcademyErrorAndRetryManager(View view)
    {
      errorAndRetry = view.findViewById(R.id.errorAndRetry);
      errorText = (TextView) view.findViewById(R.id.errorText);
      retry = view.findViewById(R.id.retry);
    }

    @Override
    public void showError(Activity activity, Throwable exception, boolean hasRetry, final Runnable onCompletion)
    {
      if (ActivityController.IssueAnalyzer.isAConnectivityProblem(exception))
      {
        errorText.setText(R.string.network_error_message);
      } else
      {
        errorText.setText(R.string.network_error_message);
      }

      // Each call replaces the previous click listener, so the retry button runs only the latest
      // onCompletion; when that callback is null, a click does nothing.
      retry.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          if (onCompletion != null)
          {
            onCompletion.run();
          }
        }
      });

      // Showing is posted to the view's message queue, so showError can be called from a worker
      // thread and the layout appears on a later pass of the UI thread, whereas hide changes
      // visibility at once and so must run on the UI thread.
      errorAndRetry.post(new Runnable()
      {
        public void run()
        {
          errorAndRetry.setVisibility(View.VISIBLE);
        }
      });
    }

    @Override
    public void hide()
    {
      errorAndRetry.setVisibility(View.GONE);
    }

  }

  /**
   * Created once per aggregate and returned by getLoadingErrorAndRetryAggregate, so all loading
   * and error display for one activity goes through this single object.
   */
  private final LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate loadingErrorAndRetryAggregate = new LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate();

  /**
   * Also created once and returned by getBusinessUnavailableExceptionKeeper, so a remembered
   * exception stays with this activity's aggregate.
   */
  private final LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper businessObjectsUnavailableExceptionKeeper = new LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper();

  public NuxeAcademyActivityAggregate(Activity activity, Smartable<?> smartable, ActivityAnnotations.ActivityAnnotation annotation)
  {
    super(activity, smartable, annotation);
  }

  @Override
  public NuxeAcademyApplication getApplication()
  {
    // Casts the hosting activity's application, which throws ClassCastException if the activity
    // runs under another Application class.
    return (NuxeAcademyApplication) activity.getApplication();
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
    // The activity must be a SmartAppCompatActivity for this cast to succeed; the support action
    // bar is returned typed as a plain Object.
    return ((SmartAppCompatActivity) activity).getSupportActionBar();
  }

  public final NuxeAcademyConnectivityListener getConnectivityListener()
  {
    // Works only if the application holds a NuxeAcademyConnectivityListener; any other listener
    // type fails the cast.
    return (NuxeAcademyConnectivityListener) getApplication().getConnectivityListener();
  }

  @SuppressWarnings("unchecked")
  public final ExceptionHandlers.DefaultExceptionHandler getExceptionHandler()
  {
    return (ExceptionHandlers.DefaultExceptionHandler) ActivityController.getInstance().getExceptionHandler();
  }

}
