// Stand-in for the droid4me framework: the default exception handler, which tells the user of connectivity
// and other problems through toasts and dialogs on the UI thread.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvovel.droid4me.LifeCycle;

public final class ExceptionHandlers
{

  /**
   * Each entry first tries {@link #handleConnectivityProblemInCause}, then {@link #handleOtherCauses}, then
   * its fallback. The fallbacks log and tell the user; reporting is left to the overriding handlers.
   */
  public static class DefaultExceptionHandler
      implements ActivityController.ExceptionHandler
  {

    public enum ConnectivityUIExperience
    {
      Toast, Dialog
    }

    private final SmartApplication.I18N i18n;

    private final ActivityController.IssueAnalyzer issueAnalyzer;

    public DefaultExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer)
    {
      this.i18n = i18n;
      this.issueAnalyzer = issueAnalyzer;
    }

    @Override
    public boolean onBusinessObjectsUnavailableException(Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception)
    {
      return handleConnectivityProblemInCause(activity, component, exception, ConnectivityUIExperience.Dialog)
          || handleOtherCauses(activity, component, exception)
          || onBusinessObjectAvailableExceptionFallback(activity, component, exception);
    }

    @Override
    public boolean onActivityException(Activity activity, Object component, Throwable throwable)
    {
      return handleConnectivityProblemInCause(activity, component, throwable, ConnectivityUIExperience.Toast)
          || handleOtherCauses(activity, component, throwable)
          || onActivityExceptionFallback(activity, component, throwable);
    }

    @Override
    public boolean onContextException(boolean report, Context context, Throwable throwable)
    {
      return onContextExceptionFallback(report, context, throwable);
    }

    @Override
    public boolean onException(boolean report, Throwable throwable)
    {
      return onExceptionFallback(report, throwable);
    }

    @Override
    public void reportIssueIfNecessary(boolean report, Throwable throwable)
    {
      if (report)
      {
        issueAnalyzer.handleIssue(throwable);
      }
    }

    protected boolean handleConnectivityProblemInCause(Activity activity, Object component, Throwable throwable,
        ConnectivityUIExperience connectivityUIExperience)
    {
      if (ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable) == false)
      {
        return false;
      }
      if (connectivityUIExperience == ConnectivityUIExperience.Toast)
      {
        showToast(activity, i18n.connectivityProblemToast);
      }
      else
      {
        showDialog(activity, i18n.connectivityProblemDialog, i18n.retryButtonLabel, retry(component));
      }
      return true;
    }

    /**
     * @return true when the throwable has been handled; none is by default
     */
    protected boolean handleOtherCauses(Activity activity, Object component, Throwable throwable)
    {
      return false;
    }

    protected boolean onBusinessObjectAvailableExceptionFallback(Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception)
    {
      Smartable.log.warn("Business objects unavailable for " + component, exception);
      showDialog(activity, i18n.businessObjectAvailabilityProblemDialog, i18n.retryButtonLabel, retry(component));
      return true;
    }

    public boolean onActivityExceptionFallback(Activity activity, Object component, final Throwable throwable)
    {
      Smartable.log.error("Unhandled problem in " + activity, throwable);
      showDialog(activity, i18n.otherProblemDialog, i18n.reportButtonLabel, new Runnable()
      {
        @Override
        public void run()
        {
          reportIssueIfNecessary(true, throwable);
        }
      });
      return true;
    }

    protected boolean onContextExceptionFallback(boolean report, Context context, Throwable throwable)
    {
      Smartable.log.error("Unhandled problem in " + context, throwable);
      showToast(context.getApplicationContext(), ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable)
          ? i18n.contextConnectivityProblemToast : i18n.contextProblemToast);
      return true;
    }

    protected boolean onExceptionFallback(boolean report, Throwable throwable)
    {
      Smartable.log.error("Unhandled problem", throwable);
      return true;
    }

    private Runnable retry(final Object component)
    {
      if (component instanceof LifeCycle == false)
      {
        return null;
      }
      return new Runnable()
      {
        @Override
        public void run()
        {
          ((LifeCycle) component).refreshBusinessObjectsAndDisplay(true, null, true);
        }
      };
    }

    private static void showToast(final Context context, final CharSequence text)
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
      });
    }

    /**
     * Shows an error dialog with an OK button and, when the label is not empty and the action not null,
     * a button running the action.
     */
    private void showDialog(final Activity activity, final CharSequence message, final String actionLabel,
        final Runnable action)
    {
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (activity.isFinishing())
          {
            return;
          }
          final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(i18n.dialogBoxErrorTitle)
              .setMessage(message).setPositiveButton(android.R.string.ok, null);
          if (TextUtils.isEmpty(actionLabel) == false && action != null)
          {
            builder.setNeutralButton(actionLabel, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                action.run();
              }
            });
          }
          builder.show();
        }
      });
    }

  }

}
