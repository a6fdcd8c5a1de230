// Stand-in for the droid4me framework: runs commands on background worker threads; a guarded command hands
// what it throws to onThrowable(), then to the exception handler.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class SmartCommands
{

  /**
   * Wraps what a {@link DialogGuardedCommand} throws, with the message to show the user.
   */
  public static class GuardedException
      extends Exception
  {

    public final String displayMessage;

    public GuardedException(String message, Throwable cause, String displayMessage)
    {
      super(message, cause);
      this.displayMessage = displayMessage;
    }

  }

  public abstract static class GuardedCommand<T extends Context>
      implements Runnable
  {

    private final T context;

    public GuardedCommand(T context)
    {
      this.context = context;
    }

    public T getContext()
    {
      return context;
    }

    protected abstract void runGuarded()
        throws Exception;

    /**
     * Called on the worker thread with what {@link #runGuarded()} threw.
     *
     * @return null when the throwable is handled, else the throwable to hand to the exception handler
     */
    public Throwable onThrowable(Throwable throwable)
    {
      return throwable;
    }

    @Override
    public void run()
    {
      try
      {
        runGuarded();
      }
      catch (Throwable throwable)
      {
        final Throwable remaining = onThrowable(throwable);
        if (remaining != null)
        {
          ActivityController.getInstance().handleException(context, null, toReported(remaining));
        }
      }
    }

    /**
     * @return what is handed to the exception handler for a throwable left by {@link #onThrowable}
     */
    Throwable toReported(Throwable throwable)
    {
      return throwable;
    }

  }

  /**
   * A command that dismisses its progress dialog when it is over; what it throws and onThrowable() leaves
   * reaches the exception handler as a {@link GuardedException} carrying its dialog texts.
   */
  public abstract static class DialogGuardedCommand
      extends GuardedCommand<Activity>
  {

    private final String warningLogMessage;

    private final String dialogMessage;

    private final ProgressDialog progressDialog;

    /**
     * @param dialogTitle when not empty, the message shown on failure starts with it, on its own line
     */
    public DialogGuardedCommand(Activity activity, String warningLogMessage, String dialogTitle, String dialogMessage,
        ProgressDialog progressDialog)
    {
      super(activity);
      this.warningLogMessage = warningLogMessage;
      this.dialogMessage = TextUtils.isEmpty(dialogTitle) ? dialogMessage : dialogTitle + "\n" + dialogMessage;
      this.progressDialog = progressDialog;
    }

    public DialogGuardedCommand(Activity activity, String warningLogMessage, int dialogMessageResourceId,
        ProgressDialog progressDialog)
    {
      this(activity, warningLogMessage, null, activity.getString(dialogMessageResourceId), progressDialog);
    }

    protected abstract void runGuardedDialog()
        throws Exception;

    @Override
    protected void runGuarded()
        throws Exception
    {
      try
      {
        runGuardedDialog();
      }
      finally
      {
        getContext().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (progressDialog != null && progressDialog.isShowing())
            {
              progressDialog.dismiss();
            }
          }
        });
      }
    }

    @Override
    Throwable toReported(Throwable throwable)
    {
      if (Smartable.log.isWarnEnabled())
      {
        Smartable.log.warn(warningLogMessage, throwable);
      }
      return new GuardedException(warningLogMessage, throwable, dialogMessage);
    }

  }

  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "SmartCommands");
      thread.setDaemon(true);
      return thread;
    }
  });

  /**
   * Runs the command on a worker thread.
   */
  public static void execute(Runnable command)
  {
    EXECUTOR.execute(command);
  }

}
