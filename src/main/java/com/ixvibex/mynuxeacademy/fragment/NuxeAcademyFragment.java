/*
 * Base class for the app's fragments, whose annotations switch on asynchronous business object
 * retrieval, loading intents and the loading and error interceptor. onCreateView inflates the
 * layout named by the subclass's FragmentAnnotation and hands the root view to
 * onRetrieveDisplayObjectsCustom, where subclasses bind their views, since
 * onRetrieveDisplayObjects is final and empty. When a view is created again for an already
 * initialized fragment, its business objects are retrieved anew and onFulfillDisplayObjects runs
 * afterwards. Helpers cover the "settings" preferences, date formatting, bitmap loading and custom
 * fonts.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.app.NuxeAcademyFragmentAggregate;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.FragmentAggregate;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
@AppPublics.SendLoadingIntentAnnotation
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation
public abstract class NuxeAcademyFragment
    extends SmartFragment<NuxeAcademyFragmentAggregate>
    implements FragmentAggregate.OnBackPressedListener
{

  /**
   * Stays false until the first onCreateView finishes, so only later view creations trigger the
   * explicit refresh.
   */
  protected boolean isAlreadyInitialized = false;

  public interface OnDismissProductListener
  {
    void dismissProduct(View view, TextView productName, Boolean cancelProduct, Boolean isSecondarySubject);
  }

  public interface RecyclerClickListener
  {
    void onClick(View view, int position);
  }

  public interface CreateAccountListener
  {
    enum CreateAccountStatus
    {
      Duplicate, InvalidSellingPoint
    }

    void onError(CreateAccountStatus status, String message);
  }

  /**
   * Final and empty so that view binding happens in onRetrieveDisplayObjectsCustom, which receives
   * the inflated root view.
   */
  @Override
  public final void onRetrieveDisplayObjects()
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {

  }

  // This implementation will run in the context of a separate Thread.
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Subclasses call this through super first, so the aggregate's check runs before their own
    // retrieval.
    getAggregate().checkException();
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The aggregate's saved state is restored before its annotation is read and the layout is
    // inflated.
    getAggregate().onRestoreInstanceState(savedInstanceState);
    // A fragment without a FragmentAnnotation gets no view and no display binding.
    if (getAggregate().getFragmentAnnotation() == null)
    {
      return null;
    }
    final View view = inflater.inflate(getAggregate().getFragmentAnnotation().layoutIdentifier(), container, false);
    onRetrieveDisplayObjectsCustom(view);
    // On the first call nothing is refreshed here; on later calls the business objects are
    // retrieved again and then onFulfillDisplayObjects reruns, which works only because
    // onRetrieveDisplayObjectsCustom has just recreated the subclasses' lists.
    if (isAlreadyInitialized) {
      refreshBusinessObjectsAndDisplay(true, new Runnable() {
        @Override
        public void run() {
          onFulfillDisplayObjects();
        }
      }, true);
    }
    isAlreadyInitialized = true;
    return view;
  }

  /**
   * Abstraction for SharedPreferences from context
   * @return Return the Shared preferences reference using key "settings".
   */
  @Override
  public SharedPreferences getPreferences()
  {
    // Every call opens the same private "settings" file, where subclasses read keys such as id,
    // language, token and region.
    return getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
  }

  /**
   * Custom method helper for fragments to access to their display objects using layout views.
   *
   * @param layoutView the root view of the layout after the inflate() call
   */
  protected void onRetrieveDisplayObjectsCustom(View layoutView)
  {
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    getAggregate().onSaveInstanceState(outState);
  }

  /**
   * Parses a "yyyy-MM-dd" string and rewrites it with the device's long date pattern; the all-zero
   * date "0000-00-00" yields an empty string, and a parse error is only logged.
   */
  protected String getDateFormatted(Context context, String date) {
    if (date.equals("0000-00-00")) {
      return "";
    }
    // custom formatter
    java.text.SimpleDateFormat sdf = (java.text.SimpleDateFormat)
            android.text.format.DateFormat.getLongDateFormat(context);
    java.text.SimpleDateFormat customformat =
            new java.text.SimpleDateFormat("yyyy-MM-dd");
    Date parsedDate = null;
    try {
      parsedDate = customformat.parse(date);
    } catch (ParseException e) {
      if (log.isWarnEnabled())
        log.warn("Cannot parse the date", e);
    }
    // A new formatter is built from the localized pattern of the long date format, so the output
    // follows the device locale's long date layout.
    sdf = new java.text.SimpleDateFormat(sdf.toLocalizedPattern());
    return sdf.format(parsedDate);
  }

  /**
   * Decodes an image from the app's assets by path; when opening the file throws an IOException,
   * the failure is logged and null is returned.
   */
  protected Bitmap getBitmapFromAsset(String strName) {
    InputStream istr;
    Bitmap bitmap = null;
    try {
      istr = getContext().getAssets().open(strName);
      bitmap = BitmapFactory.decodeStream(istr);
      istr.close();
    } catch (IOException e) {
      if (log.isWarnEnabled()) {
        log.warn("Cannot get the bitmap", e);
      }
    }
    return bitmap;
  }

  protected Bitmap getBitmapFromDrawable(String drawableName) {
    String fileNameWithoutExtension;
    // Keeps only the text before the first dot, so "logo.png" becomes "logo", the drawable name
    // looked up in the app's own package.
    fileNameWithoutExtension = drawableName.split("\\.")[0];
    Resources resources = getResources();
    Bitmap bitmap = null;
    if (resources != null && fileNameWithoutExtension != null || !fileNameWithoutExtension.isEmpty()) {
      bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(fileNameWithoutExtension, "drawable", getContext().getPackageName()));
    }
    return bitmap;
  }

  /**
   * fontId is a font resource id; negative values are skipped. Any failure is only logged and
   * the current typeface is kept.
   */
  protected void setCustomFont(TextView textView, int fontId) {
    // Negative font ids are skipped, and the text view must pass Tools.isValidValue before any
    // font is loaded.
    if (Tools.isValidValue(textView) && fontId >= 0) {
      try {
        Typeface typeface = ResourcesCompat.getFont(getContext(), fontId);
        textView.setTypeface(typeface);
      } catch (Exception e) {
        if (log.isWarnEnabled()) {
          log.warn("Cannot set the custom font", e);
        }
      }
    }
  }

  @Override
  public boolean onBackPressed()
  {
    // Returns false for every subclass that does not override it.
    return false;
  }
}
