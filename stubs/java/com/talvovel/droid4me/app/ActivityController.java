// Stand-in for the droid4me framework: dispatches the life-cycle events of Smartable components to the
// application's interceptor and routes their exceptions to its exception handler.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Context;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class ActivityController
{

  /**
   * Told of every life-cycle event of a Smartable activity or fragment, on the UI thread.
   */
  public interface Interceptor
  {

    enum InterceptorEvent
    {
      /**
       * The component was created: its aggregate is to be installed.
       */
      onCreate,
      /**
       * The fragment's view was created.
       */
      onContentChanged,
      onRetrieveBusinessObjectsStarted,
      /**
       * The business objects were retrieved and the display filled and synchronized.
       */
      onSynchronizeDisplayObjectsDone,
      onResume,
      onPause,
      onDestroy
    }

    Logger log = LoggerFactory.getInstance("Interceptor");

    /**
     * @param component the fragment for a fragment event, the activity itself for an activity event
     */
    void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event);

  }

  /**
   * Handles the exceptions of the components and commands; may be called on any thread.
   */
  public interface ExceptionHandler
  {

    boolean onBusinessObjectsUnavailableException(Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception);

    boolean onActivityException(Activity activity, Object component, Throwable throwable);

    boolean onContextException(boolean report, Context context, Throwable throwable);

    boolean onException(boolean report, Throwable throwable);

    void reportIssueIfNecessary(boolean report, Throwable throwable);

  }

  public interface IssueAnalyzer
  {

    /**
     * Records an issue that is worth reporting.
     */
    void handleIssue(Throwable throwable);

    /**
     * @return true when the throwable or one of its causes is a network failure
     */
    static boolean isAConnectivityProblem(Throwable throwable)
    {
      return searchForCause(throwable, UnknownHostException.class) != null
          || searchForCause(throwable, SocketException.class) != null
          || searchForCause(throwable, SocketTimeoutException.class) != null;
    }

    /**
     * @return the throwable itself or its first cause that is an instance of the given class, or null
     */
    static Throwable searchForCause(Throwable throwable, Class<?> exceptionClass)
    {
      Throwable current = throwable;
      // A cause chain may loop: it is walked at most 64 steps deep
      for (int depth = 0; current != null && depth < 64; depth++)
      {
        if (exceptionClass.isInstance(current))
        {
          return current;
        }
        current = current.getCause();
      }
      return null;
    }

    /**
     * Logs the issues it is given with the application package they occurred in.
     */
    class DefaultIssueAnalyzer
        implements IssueAnalyzer
    {

      private final Context context;

      public DefaultIssueAnalyzer(Context context)
      {
        this.context = context;
      }

      @Override
      public void handleIssue(Throwable throwable)
      {
        if (Interceptor.log.isErrorEnabled())
        {
          Interceptor.log.error("Issue in '" + context.getPackageName() + "'", throwable);
        }
      }

    }

  }

  private static final ActivityController INSTANCE = new ActivityController();

  public static ActivityController getInstance()
  {
    return INSTANCE;
  }

  private volatile Interceptor interceptor;

  private volatile ExceptionHandler exceptionHandler;

  private ActivityController()
  {
  }

  void register(ExceptionHandler exceptionHandler, Interceptor interceptor)
  {
    this.exceptionHandler = exceptionHandler;
    this.interceptor = interceptor;
  }

  public ExceptionHandler getExceptionHandler()
  {
    return exceptionHandler;
  }

  public void onLifeCycleEvent(Activity activity, Object component, Interceptor.InterceptorEvent event)
  {
    if (interceptor != null)
    {
      interceptor.onLifeCycleEvent(activity, component, event);
    }
  }

  /**
   * Hands a throwable to the exception handler: as a business-object or activity exception when the
   * context is an activity, else as a context exception, else as a bare exception.
   *
   * @param component the activity or fragment concerned, or null
   * @return true when the handler dealt with it
   */
  public boolean handleException(Context context, Object component, Throwable throwable)
  {
    if (exceptionHandler == null)
    {
      Interceptor.log.error("No exception handler for this throwable", throwable);
      return false;
    }
    if (context instanceof Activity)
    {
      if (throwable instanceof LifeCycle.BusinessObjectUnavailableException)
      {
        return exceptionHandler.onBusinessObjectsUnavailableException((Activity) context, component,
            (LifeCycle.BusinessObjectUnavailableException) throwable);
      }
      return exceptionHandler.onActivityException((Activity) context, component, throwable);
    }
    if (context != null)
    {
      return exceptionHandler.onContextException(true, context, throwable);
    }
    return exceptionHandler.onException(true, throwable);
  }

}
