// Stand-in for the droid4me framework: shows the loading views of a fragment while its business objects are
// retrieved, and its error view with a retry when they are unavailable.
package com.talvovel.droid4me.ext.app;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.Smartable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Acts on the components annotated with {@link LoadingAndErrorAnnotation} whose aggregate is a
 * {@link LoadingErrorAndRetryAggregateProvider}.
 */
public abstract class LoadingAndErrorInterceptor
    implements ActivityController.Interceptor
{

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  public @interface LoadingAndErrorAnnotation
  {
  }

  /**
   * Finds the loading and error views in the root view of a component ({@code target}); each may be null.
   */
  public interface ErrorAndRetryManagerProvider
  {

    /**
     * @return the view showing the loading and error texts
     */
    TextView getTextView(View target);

    View getProgressBar(View target);

    CharSequence getLoadingText(Context applicationContext);

    View getLoadingView(View target);

    /**
     * @return the container of the loading and error views
     */
    View getLoadingAndRetryView(View target);

    View getErrorAndRetryView(View target);

    CharSequence getErrorText(Context applicationContext);

    /**
     * Only asked when {@link #getErrorAndRetryView(View)} is not null.
     */
    ErrorAndRetryManager getErrorAndRetryManager(View target);

  }

  public interface ErrorAndRetryManager
  {

    /**
     * @param onCompletion run when the user asks for a retry
     */
    void showError(Activity activity, Throwable throwable, boolean hasRetry, Runnable onCompletion);

    void hide();

  }

  public interface LoadingErrorAndRetryAggregateProvider
  {

    LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate();

    BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper();

  }

  /**
   * An activity implementing it is given the unavailable business objects of its fragments to report.
   */
  public interface BusinessObjectUnavailableReporter
  {

    void reportBusinessObjectUnavailableException(Smartable<?> smartable,
        LifeCycle.BusinessObjectUnavailableException exception);

  }

  /**
   * Keeps the last unavailability of a component's business objects.
   */
  public static class BusinessObjectsUnavailableExceptionKeeper
  {

    private LifeCycle.BusinessObjectUnavailableException exception;

    /**
     * @param exception null to forget it
     */
    public synchronized void setException(LifeCycle.BusinessObjectUnavailableException exception)
    {
      this.exception = exception;
    }

    /**
     * @throws LifeCycle.BusinessObjectUnavailableException the kept exception, if any
     */
    public synchronized void checkException()
        throws LifeCycle.BusinessObjectUnavailableException
    {
      if (exception != null)
      {
        throw exception;
      }
    }

  }

  /**
   * The loading and error state of one component, shown on the views of its current root view. Used on the UI
   * thread.
   */
  public static class LoadingErrorAndRetryAggregate
  {

    private Activity activity;

    private Smartable<?> smartable;

    private ErrorAndRetryManagerProvider provider;

    private View loadingAndRetryView;

    private View loadingView;

    private View progressBar;

    private TextView textView;

    private ErrorAndRetryManager errorAndRetryManager;

    private boolean loading;

    /**
     * True once the business objects of the current view have been displayed.
     */
    private boolean displayed;

    /**
     * Hides the loading views and shows the error with a retry, which hides it, forgets the kept exception,
     * then retrieves the business objects again (and fills the display if it never was).
     */
    public void showBusinessObjectUnavailableException(Activity activity, final Smartable<?> smartable,
        LifeCycle.BusinessObjectUnavailableException exception)
    {
      showLoading(false);
      if (textView != null)
      {
        textView.setText(provider.getErrorText(activity.getApplicationContext()));
      }
      if (errorAndRetryManager == null)
      {
        return;
      }
      setVisibility(loadingAndRetryView, true);
      errorAndRetryManager.showError(activity, exception, true, new Runnable()
      {
        @Override
        public void run()
        {
          errorAndRetryManager.hide();
          if (smartable.getAggregate() instanceof LoadingErrorAndRetryAggregateProvider)
          {
            ((LoadingErrorAndRetryAggregateProvider) smartable.getAggregate()).getBusinessUnavailableExceptionKeeper().setException(null);
          }
          smartable.refreshBusinessObjectsAndDisplay(true, displayed ? null : new Runnable()
          {
            @Override
            public void run()
            {
              smartable.onFulfillDisplayObjects();
            }
          }, true);
        }
      });
    }

    /**
     * Shows the error on the views of the component the aggregate is bound to; may be called from any thread.
     */
    public void reportBusinessObjectUnavailableException(final LifeCycle.BusinessObjectUnavailableException exception)
    {
      if (smartable == null)
      {
        return;
      }
      smartable.getHandler().post(new Runnable()
      {
        @Override
        public void run()
        {
          showBusinessObjectUnavailableException(activity, smartable, exception);
        }
      });
    }

    private void bind(Activity activity, Smartable<?> smartable, ErrorAndRetryManagerProvider provider, View target)
    {
      this.activity = activity;
      this.smartable = smartable;
      this.provider = provider;
      loadingAndRetryView = provider.getLoadingAndRetryView(target);
      loadingView = provider.getLoadingView(target);
      progressBar = provider.getProgressBar(target);
      textView = provider.getTextView(target);
      errorAndRetryManager = provider.getErrorAndRetryView(target) == null ? null : provider.getErrorAndRetryManager(target);
      displayed = false;
      if (errorAndRetryManager != null)
      {
        errorAndRetryManager.hide();
      }
      showLoading(loading);
    }

    private void showLoading(boolean loading)
    {
      this.loading = loading;
      if (loading && errorAndRetryManager != null)
      {
        errorAndRetryManager.hide();
      }
      setVisibility(loadingAndRetryView, loading);
      setVisibility(loadingView, loading);
      if (loading && loadingView != null)
      {
        setVisibility(progressBar, true);
      }
      if (loading && textView != null)
      {
        textView.setText(provider.getLoadingText(activity.getApplicationContext()));
      }
    }

    private static void setVisibility(View view, boolean visible)
    {
      if (view != null)
      {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
    }

  }

  protected abstract ErrorAndRetryManagerProvider getErrorAndRetryAttributesProvider();

  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (component instanceof Smartable == false
        || component.getClass().isAnnotationPresent(LoadingAndErrorAnnotation.class) == false
        || ((Smartable<?>) component).getAggregate() instanceof LoadingErrorAndRetryAggregateProvider == false)
    {
      return;
    }
    final Smartable<?> smartable = (Smartable<?>) component;
    final LoadingErrorAndRetryAggregate aggregate = ((LoadingErrorAndRetryAggregateProvider) smartable.getAggregate()).getLoadingErrorAndRetryAggregate();
    if (event == InterceptorEvent.onContentChanged && component instanceof Fragment)
    {
      aggregate.bind(activity, smartable, getErrorAndRetryAttributesProvider(), ((Fragment) component).getView());
    }
    else if (event == InterceptorEvent.onRetrieveBusinessObjectsStarted)
    {
      aggregate.showLoading(true);
    }
    else if (event == InterceptorEvent.onSynchronizeDisplayObjectsDone)
    {
      aggregate.showLoading(false);
      aggregate.displayed = true;
    }
  }

}
