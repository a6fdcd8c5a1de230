/*
 * Shows one of three articles: a page chosen by the article type in the arguments is fetched
 * through NuxeAcademyServices, and its title goes in a TextView. Its HTML content is inserted into
 * a template read from the app assets and loaded into a WebView. The fetch runs in
 * onRetrieveBusinessObjects, and onFulfillDisplayObjects renders the result.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.WebPage;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.io.IOException;
import java.io.InputStream;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_article)
public final class ArticleFragment
    extends NuxeAcademyFragment
{

  /**
   * Arguments key holding one of the ARTICLE_TYPE_* values set by newInstance.
   */
  private static final String ARG_ARTICLE_TYPE = "com.ixvibex.mynuxeacademy.fragment.ArticleFragment.ARG_ARTICLE_TYPE";

  public static final int ARTICLE_TYPE_HISTORY = 0;

  public static final int ARTICLE_TYPE_VALUES = 1;

  public static final int ARTICLE_TYPE_RESEARCH = 2;

  /**
   * Marker in brand_template.html that is replaced by the article HTML.
   */
  private static final String CONTENT_PLACEHOLDER = "{%content_placeholder%}";

  private WebPage webPage;

  private WebView articleView;

  private TextView titleView;

  public static ArticleFragment newInstance(int articleType)
  {
    final Bundle bundle = new Bundle();
    bundle.putInt(ARG_ARTICLE_TYPE, articleType);
    final ArticleFragment fragment = new ArticleFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    try
    {
      final String slug;
      // Maps the article type to the page slug requested from the service; an unknown type
      // requests an empty slug.
      switch (getArguments().getInt(ARG_ARTICLE_TYPE))
      {
        case ARTICLE_TYPE_HISTORY:
          slug = "l-histoire-de-nuxe";
          break;
        case ARTICLE_TYPE_VALUES:
          slug = "nos-valeurs";
          break;
        case ARTICLE_TYPE_RESEARCH:
          slug = "recherche";
          break;
        default:
          slug = "";
          break;
      }
      // Language, region and user id come from preferences and are passed as null when absent.
      this.webPage = NuxeAcademyServices
          .getInstance()
          .getHtml(
              slug,
              getPreferences().getString("language",
                  null),
              getPreferences().getString("region",
                  null),
              getPreferences().getString("id",
                  null), null);
    }
    catch (final Exception exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Error during the call of the webview", exception);
      }
      // Any failure, including a missing arguments bundle, is logged and rethrown as
      // BusinessObjectUnavailableException.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Nothing is rendered when no page was retrieved.
    if (this.webPage != null)
    {
      String html = getStringFromAsset("brand_template.html");
      titleView.setText(webPage.data.title);
      // The asset base URL lets relative links in the template load files from the app assets.
      articleView.loadDataWithBaseURL("file:///android_asset/",
          html.replace(CONTENT_PLACEHOLDER, webPage.data.content), "text/html", "UTF-8", null);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(final View rootView)
  {
    titleView = rootView.findViewById(R.id.fragmentTitle);
    articleView = rootView.findViewById(R.id.articleContent);
    articleView.setWebViewClient(new WebViewClient());
  }

  /**
   * Returns the asset's full text, or null when the path is null or empty or reading fails. The
   * file is read in one call sized by available() and decoded with the platform charset.
   */
  private String getStringFromAsset(String path)
  {
    String result = null;
    if (path != null && !path.isEmpty())
    {
      try
      {
        InputStream inputStream = getContext().getAssets().open(path);
        int size = inputStream.available();
        byte[] buffer = new byte[size];
        inputStream.read(buffer);
        inputStream.close();
        result = new String(buffer);
      }
      catch (IOException e)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Cannot get string from asset for the file '" + path + "'", e);
        }
        // Read failures are logged as warnings and also passed to the exception handler.
        getAggregate().getExceptionHandler().reportIssueIfNecessary(true, e);
      }
    }
    return result;
  }

}
