/*
 * Sets up the application at startup and gives the droid4me framework its image caching, lifecycle
 * interceptor and exception handler. onCreateCustom configures three persistence instances, the
 * bitmap downloader, crash reporting and push notifications, and creates the connectivity
 * listener. The interceptor returned by getInterceptor reads that listener, so lifecycle events
 * need onCreateCustom to have run first. CacheInstructions reads and writes image bytes in
 * persistence instance 1, keyed by the URI hash, and binds the decoded bitmaps to ImageViews. The
 * exception handler keeps connectivity problems out of Crashlytics, sends 4xx business-object
 * failures to fragment aggregates and shows guarded exceptions as toasts.
 */
package com.ixvibex.mynuxeacademy;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.ixvibex.mynuxeacademy.app.NuxeAcademyActivityAggregate;
import com.ixvibex.mynuxeacademy.app.NuxeAcademyConnectivityListener;
import com.ixvibex.mynuxeacademy.app.NuxeAcademyFragmentAggregate;
import com.ixvibex.mynuxeacademy.app.NuxeAcademyInterceptor;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.onesignal.OneSignal;
import com.talvovel.customtab.helper.android.ChromeCustomTabHelper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.ConnectivityListener;
import com.talvovel.droid4me.app.ExceptionHandlers;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.app.Smarted;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.download.BasisDownloadInstructions;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.download.DownloadInstructions;
import com.talvovel.droid4me.download.DownloadSpecs;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.io.InputStream;
import java.util.Date;
import java.util.Locale;

public final class NuxeAcademyApplication
    extends SmartApplication
{

  /**
   * Index into the persistence arrays set in onCreateCustom: the "data" table of cache.db in the
   * cache directory.
   */
  public static final int DATA_PERSISTENCE_INSTANCE = 0;

  /**
   * Index into the same arrays: the "images" table, which shares cache.db with the data instance;
   * CacheInstructions stores and reads image bytes here.
   */
  public static final int IMAGES_PERSISTENCE_INSTANCE = 1;

  /**
   * Shared instructions object; it keeps no state of its own, so one instance can serve every
   * image request.
   */
  public final static DownloadInstructions.Instructions CACHE_IMAGE_INSTRUCTIONS = new CacheInstructions();

  /**
   * Decodes images without density scaling, shows an optional placeholder resource and goes
   * through the images persistence instance for reads and writes.
   */
  public final static class CacheInstructions
      extends DownloadInstructions.AbstractInstructions
  {

    @Override
    protected Bitmap convertInputStreamToBitmap(InputStream inputStream, String path, Object param, String imageUrl)
    {
      final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
      bitmapOptions.inScaled = false;
      bitmapOptions.inDither = false;

      // Only paths ending in lowercase ".jpg" take RGB_565, at 2 bytes per pixel instead of 4,
      // with dithering on; ".JPG", other formats and an empty path keep the default config with
      // dithering off.
      if (!TextUtils.isEmpty(path) && path.endsWith(".jpg"))
      {
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmapOptions.inDither = true;
      }

      // We ensure no on-the-fly density adaptation is performed when regarding the device's density
      bitmapOptions.inDensity = 0;
      // Returns null when BitmapFactory cannot decode the stream.
      return BitmapFactory.decodeStream(inputStream, null,
          bitmapOptions);
    }

    @Override
    public boolean onBindBitmap(boolean fromMemoryCache, View concernedView, Bitmap bitmap, String imageUrl, Object param)
    {
      ((ImageView) concernedView).setImageBitmap(bitmap);
      return true;
    }

    @Override
    public Bitmap hasTemporaryBitmap(View concernedView, String imageUrl, Object param)
    {
      if (param instanceof DownloadSpecs.TemporaryImageSpecs)
      {
        final DownloadSpecs.TemporaryImageSpecs temporaryImageSpecs = (DownloadSpecs.TemporaryImageSpecs) param;
        return (temporaryImageSpecs.imageResourceId != -1
            ? BitmapFactory.decodeResource(concernedView.getContext().getResources(), temporaryImageSpecs.imageResourceId)
            : null);
      }
      return null;
    }

    @Override
    public void onBindTemporaryBitmap(View concernedView, Bitmap bitmap, String imageUrl, Object param)
    {
      ((ImageView) concernedView).setImageBitmap(bitmap);
    }

    @Override
    public InputStream getInputStream(String imageUrl, Object param, String uriHash,
        BasisDownloadInstructions.InputStreamDownloadInstructor inputStreamDownloadInstructor)
    {
      // Looks the image up by uriHash in the images persistence instance; returns null when
      // nothing is stored under that hash.
      final Business.InputAtom inputAtom = Persistence.getInstance(IMAGES_PERSISTENCE_INSTANCE).extractInputStream(uriHash);
      return (inputAtom == null ? null : inputAtom.inputStream);
    }

    @Override
    public InputStream onInputStreamDownloaded(String imageUrl, Object param, String uriHash, InputStream inputStream)
    {
      // Stores the downloaded stream under uriHash, stamped with the current date, then hands the
      // caller the stream from the stored atom rather than the original one, or null when the
      // flush gives back no atom.
      final Business.InputAtom inputAtom = Persistence.getInstance(IMAGES_PERSISTENCE_INSTANCE).flushInputStream(uriHash,
          new Business.InputAtom(new Date(), inputStream));
      return (inputAtom == null ? null : inputAtom.inputStream);
    }

  }

  /**
   * Set only in onCreateCustom; stays null until then, for both getConnectivityListener and the
   * interceptor.
   */
  private ConnectivityListener connectivityListener;

  /**
   * Changes both the JVM default locale and the locale of the given context's resources; the
   * Configuration passed carries only that locale.
   */
  public static void setLocale(Context context, String lang)
  {
    final Locale locale = new Locale(lang);
    Locale.setDefault(locale);
    final Configuration config = new Configuration();
    config.locale = locale;
    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
  }

  @Override
  protected void onCreateCustom()
  {
    // The superclass setup runs first, before any of the configuration below.
    super.onCreateCustom();

    // Initializes CustomTabHelper
    ChromeCustomTabHelper.getInstance().initialize(this);

    // We force a WebView to be created and destroyed right away
    try
    {
      // If creating the WebView fails, startup carries on: the exception is logged at warn level
      // and passed with report set to true, so it reaches Crashlytics unless it is a connectivity
      // problem.
      new WebView(this).destroy();
    }
    catch (Exception exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Something went wrong with the new WebView(this).destroy function");
      }
      getExceptionHandler().reportIssueIfNecessary(true, exception);
    }
    logDeviceInformation();

    this.connectivityListener = new NuxeAcademyConnectivityListener(getApplicationContext());

    DataManager.initialize(getApplicationContext());

    // We initialize Droid4me
    final String cacheDirectoryPath = (getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir()).getAbsolutePath();
    // Entry i of each array configures persistence instance i: 0 (data) and 1 (images) share a
    // database file in the cache directory, while 2 (user) lives in its own file under the files
    // directory, external when available. INSTANCES_COUNT must stay equal to the array lengths.
    Persistence.CACHE_DIRECTORY_PATHS = new String[] { cacheDirectoryPath, cacheDirectoryPath, (getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir()).getAbsolutePath() };
    DbPersistence.FILE_NAMES = new String[] { "cache.db", "cache.db", "user.db" };
    DbPersistence.TABLE_NAMES = new String[] { "data", "images", "user" };
    Persistence.INSTANCES_COUNT = 3;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();

    BitmapDownloader.IS_DEBUG_TRACE = false;
    BitmapDownloader.IS_DUMP_TRACE = false;
    // One downloader instance, so each water-mark array below holds exactly one entry.
    BitmapDownloader.INSTANCES_COUNT = 1;

    // The memory water marks of the bitmap downloader
    BitmapDownloader.HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[] { 3 * 1024 * 1024 };
    BitmapDownloader.LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[] { 1024 * 1024 };

    // We place here the number of threads used to both enqueue and download images
    BitmapDownloader.setPreThreadPoolSize(4);
    BitmapDownloader.setDownloadThreadPoolSize(4);

    // Push notifications are dropped from the subscription when the user disables notifications,
    // and they appear as notifications even while the app is in the foreground.
    final OneSignal.Builder builder = OneSignal.startInit(this);
    builder.unsubscribeWhenNotificationsAreDisabled(true);
    builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
    builder.init();
  }


  @Override
  protected int getLogLevel()
  {
    // Framework log level: messages below WARN are not emitted.
    return Log.WARN;
  }

  @Override
  protected void attachBaseContext(Context context)
  {
    super.attachBaseContext(context);

    // MultiDex.install needs the base context, so it must come after super.attachBaseContext.
    MultiDex.install(this);
  }

  @Override
  protected SmartApplication.I18N getI18N()
  {
    // Every error message slot gets network_error_message, so users see one text whatever the
    // failure; the title is the app name and the last two values are empty.
    return new I18N(getText(R.string.network_error_message),
        getText(R.string.network_error_message), getText(R.string.network_error_message),
        getText(R.string.network_error_message), getText(R.string.network_error_message),
        getText(R.string.network_error_message), getString(R.string.app_name), "", "");
  }

  @Override
  protected void onSetupExceptionHandlers()
  {
    // We setup the Crashlytics support
    final Crashlytics crashlytics =
        new Crashlytics.Builder()
        .core(
            new CrashlyticsCore.Builder().disabled(
                false)
                .build())
        .build();
    Fabric.with(this, crashlytics);
  }

  @Override
  protected ActivityController.Interceptor getInterceptor()
  {
    final NuxeAcademyInterceptor applicationInterceptor = new NuxeAcademyInterceptor();

    // Supplies the loading, error and retry UI by looking up fixed view ids inside each target
    // view; it uses no text view and empty loading text.
    final LoadingAndErrorInterceptor loadingAndErrorInterceptor = new LoadingAndErrorInterceptor()
    {
      @Override
      protected ErrorAndRetryManagerProvider getErrorAndRetryAttributesProvider()
      {
        return new ErrorAndRetryManagerProvider()
        {

          public TextView getTextView(View target)
          {
            return null;
          }

          public View getProgressBar(View target)
          {
            return target.findViewById(R.id.progressBar);
          }

          public CharSequence getLoadingText(Context applicationContext)
          {
            return "";
          }

          public View getLoadingView(View target)
          {
            return target.findViewById(R.id.loading);
          }

          public View getLoadingAndRetryView(View target)
          {
            return target.findViewById(R.id.loadingErrorAndRetry);
          }

          public View getErrorAndRetryView(View target)
          {
            return target.findViewById(R.id.errorAndRetry);
          }

          public CharSequence getErrorText(Context applicationContext)
          {
            // Shows the same network error text for every error.
            return applicationContext.getString(R.string.network_error_message);
          }

          public ErrorAndRetryManager getErrorAndRetryManager(View target)
          {
            return new NuxeAcademyActivityAggregate.NuxeAcademyErrorAndRetryManager(target);
          }

        };
      }
    };

    // Forwards each lifecycle event to three listeners in a fixed order: application interceptor,
    // then loading/error interceptor, then connectivity listener.
    return new ActivityController.Interceptor()
    {
      public void onLifeCycleEvent(Activity activity, Object contentView, InterceptorEvent event)
      {
        applicationInterceptor.onLifeCycleEvent(activity, contentView, event);
        loadingAndErrorInterceptor.onLifeCycleEvent(activity, contentView, event);
        connectivityListener.onLifeCycleEvent(activity, contentView, event);
      }
    };
  }

  @Override
  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    // Builds a new handler on each call, including the call in onCreateCustom; all the overrides
    // below send reports through reportIssueIfNecessary.
    return new ExceptionHandlers.DefaultExceptionHandler(getI18N(), new ActivityController.IssueAnalyzer.DefaultIssueAnalyzer(this))
    {

      @Override
      protected boolean onExceptionFallback(boolean report, Throwable throwable)
      {
        reportIssueIfNecessary(report, throwable);

        return super.onExceptionFallback(report, throwable);
      }

      @Override
      protected boolean onContextExceptionFallback(boolean report, Context applicationContext, Throwable throwable)
      {
        reportIssueIfNecessary(report, throwable);

        return super.onContextExceptionFallback(report, applicationContext, throwable);
      }

      public boolean onActivityExceptionFallback(Activity activity, Object concernedObject, Throwable throwable)
      {
        // Activity-level failures are always reported, whatever report flag other paths would use.
        reportIssueIfNecessary(true, throwable);

        return super.onActivityExceptionFallback(activity, concernedObject, throwable);
      }

      @Override
      protected boolean onBusinessObjectAvailableExceptionFallback(final Activity activity, final Object concernedObject,
          final LifeCycle.BusinessObjectUnavailableException businessObjectUnavailableException)
      {
        // A non-Smartable object, or an activity that is not a NuxeAcademyActivity, goes through
        // generic handling: a 4xx cause is handled by checkNotFoundException; anything else is
        // reported and passed to the superclass.
        if (!(concernedObject instanceof Smartable) || !(activity instanceof NuxeAcademyActivity))
        {
          if (checkNotFoundException(concernedObject, businessObjectUnavailableException))
          {
            return true;
          }

          reportIssueIfNecessary(true, businessObjectUnavailableException);
          return super.onBusinessObjectAvailableExceptionFallback(activity, concernedObject, businessObjectUnavailableException);
        }
        else
        {
          final Smartable smartable = (Smartable) concernedObject;
          final Smartable smartableActivity = (Smartable) activity;
          // An activity that reports unavailable business objects itself takes precedence over the
          // fragment aggregate path.
          if (smartableActivity instanceof LoadingAndErrorInterceptor.BusinessObjectUnavailableReporter)
          {
            final LoadingAndErrorInterceptor.BusinessObjectUnavailableReporter businessObjectUnavailableReporter = (LoadingAndErrorInterceptor.BusinessObjectUnavailableReporter) smartableActivity;
            businessObjectUnavailableReporter.reportBusinessObjectUnavailableException(smartable, businessObjectUnavailableException);
          }
          else
          {
            // We handle the case where the concerned object is a Fragment
            if (smartable.getAggregate() instanceof NuxeAcademyFragmentAggregate)
            {
              // Posted to the activity's handler so the error is shown later on that handler's
              // thread; if the aggregate is not a NuxeAcademyFragmentAggregate, nothing is shown.
              smartableActivity.getHandler().post(new Runnable()
              {
                @Override
                public void run()
                {
                  final NuxeAcademyFragmentAggregate fragmentAggregate = ((NuxeAcademyFragmentAggregate) smartable.getAggregate());
                  fragmentAggregate.showBusinessObjectUnavailableException(activity, smartable, businessObjectUnavailableException);
                }
              });
            }
          }
        }
        // Reaching this point means the exception counts as handled, even when neither the
        // reporter nor the fragment path applied.
        return true;
      }

      @Override
      protected boolean handleConnectivityProblemInCause(Activity activity, Object concernedObject, Throwable throwable, ConnectivityUIExperience connectivityUIExperience)
      {
        // If a BusinessObjectUnavailableException sits anywhere in the cause chain, the
        // business-object fallback above takes it instead of the generic connectivity handling.
        final LifeCycle.BusinessObjectUnavailableException exception = (LifeCycle.BusinessObjectUnavailableException) ActivityController.IssueAnalyzer.searchForCause(throwable, LifeCycle.BusinessObjectUnavailableException.class);
        if (exception != null)
        {
          return onBusinessObjectAvailableExceptionFallback(activity, concernedObject, exception);
        }
        return super.handleConnectivityProblemInCause(activity, concernedObject, throwable, connectivityUIExperience);
      }

      @Override
      public void reportIssueIfNecessary(boolean report, Throwable throwable)
      {
        // Only reported issues that are not connectivity problems go to Crashlytics; for example,
        // a network failure with report set to true is still not logged.
        if (report && ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable) == false)
        {
          Crashlytics.logException(throwable);
        }
      }

      /**
       * Used to handle the {@link SmartCommands.GuardedException guarded exception}.
       * 
       * @return {@code true} if and only if the {@link SmartCommands.GuardedException guarded exception} has been handled
       */
      private boolean checkGuardedException(final Activity activity, Throwable throwable)
      {
        if (throwable instanceof SmartCommands.GuardedException)
        {
          final SmartCommands.GuardedException guardedException = (SmartCommands.GuardedException) throwable;
          // Connectivity problems get the generic network message instead of the exception's own
          // displayMessage.
          final String toastMessage = ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable) ? NuxeAcademyApplication.this.getString(R.string.network_error_message) : guardedException.displayMessage; 
          // Goes through runOnUiThread so the toast appears on the UI thread whatever thread
          // reports the exception.
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
            }
          });
          return true;
        }
        return false;
      }

      // Treats the exception as handled, with no report, whenever there is a concerned object and
      // an IllegalStateException appears anywhere in the cause chain.
      private boolean checkDetachedFragmentProblem(Object concernedObject, Throwable throwable)
      {
        if (concernedObject != null)
        {
          final IllegalStateException exception = (IllegalStateException) ActivityController.IssueAnalyzer.searchForCause(throwable, IllegalStateException.class);
          if (exception != null)
          {
            return true;
          }
        }
        return false;
      }

      /**
       * @return {@code true} if and only if the exception has been handled
       */
      private boolean checkNotFoundException(Object concernedObject, LifeCycle.BusinessObjectUnavailableException exception)
      {
        final WebServiceClient.CallException callException = (WebServiceClient.CallException) ActivityController.IssueAnalyzer.searchForCause(exception, WebServiceClient.CallException.class);

        // Only status codes 400 to 499 count; for example, 404 is handled here, while 500 returns
        // false and is reported by the caller.
        if (callException != null && callException.getStatusCode() >= 400 && callException.getStatusCode() < 500)
        {
          if (!(concernedObject instanceof Smarted))
          {
            return false;
          }
          final Smarted smarted = (Smarted) concernedObject;
          // This is a 4xx error, which is reported through the loading, error and retry aggregate
          final NuxeAcademyFragmentAggregate fragmentAggregate = (NuxeAcademyFragmentAggregate) smarted.getAggregate();
          fragmentAggregate.getLoadingErrorAndRetryAggregate().reportBusinessObjectUnavailableException(exception);
          return true;
        }
        return false;
      }

      @Override
      protected boolean handleOtherCauses(Activity activity, Object concernedObject, Throwable throwable)
      {
        // The checks run in this order: an IllegalStateException cause is absorbed before a
        // guarded-exception toast is considered, and only then does the superclass get the
        // throwable.
        if (checkDetachedFragmentProblem(concernedObject, throwable))
        {
          return true;
        }
        if (checkGuardedException(activity, throwable))
        {
          return true;
        }

        return super.handleOtherCauses(activity, concernedObject, throwable);
      }
    };
  }

  /**
   * Returns null if called before onCreateCustom.
   */
  public ConnectivityListener getConnectivityListener()
  {
    return connectivityListener;
  }

}
