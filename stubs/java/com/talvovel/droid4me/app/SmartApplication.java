// Stand-in for the droid4me framework: the application base class, which sets the log level, installs the
// exception handler and the interceptor, then lets the application initialize itself.
package com.talvovel.droid4me.app;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

public abstract class SmartApplication
    extends Application
{

  /**
   * The texts the default exception handler shows: toasted on a connectivity problem in an activity; in a dialog on
   * a connectivity problem while business objects are retrieved; in a dialog when they are unavailable otherwise;
   * in a dialog on any other problem in an activity; toasted on a connectivity problem, then on any other problem,
   * outside an activity; the title of the dialogs; when not empty, the labels of the dialogs' retry button (for
   * business objects) and report button (for other problems).
   */
  public static class I18N
  {

    public final CharSequence connectivityProblemToast;

    public final CharSequence connectivityProblemDialog;

    public final CharSequence businessObjectAvailabilityProblemDialog;

    public final CharSequence otherProblemDialog;

    public final CharSequence contextConnectivityProblemToast;

    public final CharSequence contextProblemToast;

    public final String dialogBoxErrorTitle;

    public final String retryButtonLabel;

    public final String reportButtonLabel;

    public I18N(CharSequence connectivityProblemToast, CharSequence connectivityProblemDialog,
        CharSequence businessObjectAvailabilityProblemDialog, CharSequence otherProblemDialog,
        CharSequence contextConnectivityProblemToast, CharSequence contextProblemToast, String dialogBoxErrorTitle,
        String retryButtonLabel, String reportButtonLabel)
    {
      this.connectivityProblemToast = connectivityProblemToast;
      this.connectivityProblemDialog = connectivityProblemDialog;
      this.businessObjectAvailabilityProblemDialog = businessObjectAvailabilityProblemDialog;
      this.otherProblemDialog = otherProblemDialog;
      this.contextConnectivityProblemToast = contextConnectivityProblemToast;
      this.contextProblemToast = contextProblemToast;
      this.dialogBoxErrorTitle = dialogBoxErrorTitle;
      this.retryButtonLabel = retryButtonLabel;
      this.reportButtonLabel = reportButtonLabel;
    }

  }

  protected static final Logger log = LoggerFactory.getInstance("SmartApplication");

  private static volatile boolean onCreatedDone;

  /**
   * @return true once {@link #onCreate()}, including {@link #onCreateCustom()}, has finished
   */
  public static boolean isOnCreatedDone()
  {
    return onCreatedDone;
  }

  @Override
  public void onCreate()
  {
    onCreatedDone = false;
    super.onCreate();
    LoggerFactory.setLogLevel(getLogLevel());
    onSetupExceptionHandlers();
    ActivityController.getInstance().register(getExceptionHandler(), getInterceptor());
    onCreateCustom();
    onCreatedDone = true;
  }

  /**
   * The application's own one-time initialization, run once the framework is set up.
   */
  protected void onCreateCustom()
  {
  }

  /**
   * @return the lowest android.util.Log priority that is logged
   */
  protected int getLogLevel()
  {
    return Log.WARN;
  }

  protected abstract I18N getI18N();

  /**
   * Installs the application's own exception reporting, before the framework's handler is registered.
   */
  protected void onSetupExceptionHandlers()
  {
  }

  protected abstract ActivityController.Interceptor getInterceptor();

  protected abstract ActivityController.ExceptionHandler getExceptionHandler();

  protected void logDeviceInformation()
  {
    if (log.isDebugEnabled())
    {
      log.debug("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
          + " (API " + Build.VERSION.SDK_INT + "), density " + getResources().getDisplayMetrics().densityDpi + " dpi");
    }
  }

}
