/*
 * Loads the catalog and lists the ranges of the one product category whose key matches the theme
 * passed in the arguments. onRetrieveBusinessObjects fills the shared wrappers list, and
 * onFulfillDisplayObjects then takes one of two paths. With fewer than two ranges it broadcasts
 * "onNoRangeToSelectAction" at once; otherwise it binds the list and colours the title bar. The
 * arguments bundle from newInstance is read by both phases, and the view fields set in
 * onRetrieveDisplayObjectsCustom must exist before the list is bound. Clicking a row makes its
 * wrapper broadcast "onSelectedRangeAction" with the range's id, tagline and colour.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Catalog;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.widget.SmartAppCompatImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment that will display a list of ranges for a given product category.
 */
@ActivityAnnotations.FragmentAnnotation(
    layoutIdentifier = R.layout.fragment_range_list)
public final class RangeListFragment
    extends NuxeAcademyFragment
{

  /**
   * Communication to the container activity
   */
  public static final String THEME_ID_EXTRA = "themeIdExtra";

  /**
   * Shared key with different content per broadcast: the localized theme title in the no-range
   * intent, and the clicked range's own tagline in the selection intent.
   */
  public static final String TAGLINE_EXTRA = "taglineExtra";

  /**
   * Only the no-range intent uses this key; the selection intent carries its colour under
   * "themeColorExtra" instead.
   */
  public static final String COLOR_EXTRA = "colorExtra";

  /**
   * Theme id read by both lifecycle phases and by the click wrappers, so it must be set through
   * newInstance.
   */
  private static final String ARG_THEME_FILTER = "theme";

  private static final String ARG_COLOR = "color";

  private ListView ranges;

  /**
   * Filled during retrieval and consumed during display; it stays empty when the catalog is null,
   * has no matching category or the cache fails, which leads to the no-range broadcast.
   */
  private final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<>();

  /**
   * Rebuilt on every display pass rather than reused.
   */
  private SmartAdapters.SmartListAdapter<ListView> smartListAdapter;

  private LinearLayout fragmentTitleContainer;

  private TextView fragmentTitle;

  /**
   * The factory method that must be called in order to create an instance with all the necessary parameters.
   *
   * @param theme the product category for which the ranges are related
   * @param color the theme's global color
   * @return an instance of this fragment
   */
  public static RangeListFragment newInstance(int theme, int color)
  {
    RangeListFragment rangeListFragment = new RangeListFragment();

    // Values go through the fragment arguments rather than fields, so they are still available
    // when the system recreates the fragment.
    Bundle args = new Bundle();
    args.putInt(ARG_THEME_FILTER, theme);
    args.putInt(ARG_COLOR, color);
    rangeListFragment.setArguments(args);

    return rangeListFragment;
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // Requires the fragment to have been built with newInstance, since getArguments() is null for
    // a fragment whose arguments were never set.
    final int themeId = getArguments().getInt(ARG_THEME_FILTER);
    final String themeLabel = SearchFragment.getThemeLabel(themeId);

    // Cleared first so that a repeated retrieval does not append the same ranges a second time.
    wrappers.clear();
    try
    {
      // Session values come from preferences and are passed as null when absent; the id and token
      // are the ones RegisterFragment stores after account creation.
      Catalog catalog = NuxeAcademyServices.getInstance().getCatalog(true, this.getPreferences().getString("language", null),
          this.getPreferences().getString("id", null), this.getPreferences().getString("token", null), this.getPreferences().getString("region", null));

      if (catalog != null)
      {

        for (Map.Entry<String, Catalog.ProductCategory> categoryEntry : catalog.categories.entrySet())
        {
          // Only the key is lowercased, so the match succeeds only if the theme label is already
          // lowercase; a key "Abc" matches the label "abc" but not "ABC".
          if (themeLabel.equals(categoryEntry.getKey().toLowerCase()))
          {

            Catalog.ProductCategory productCategory = categoryEntry.getValue();
            // A matching category without ranges still stops the search and leaves wrappers empty.
            if (productCategory.ranges != null)
            {
              for (Catalog.ProductCategory.Range range : productCategory.ranges)
              {
                // Each wrapper keeps the theme id and the category tagline so its click broadcast
                // can report them without reaching back into the fragment.
                wrappers.add(new RangeWrappers(range, themeId, productCategory.tagline));
              }
            }
            // There is no reason to continue
            break;
          }
        }
      }
    }
    catch (Values.CacheException exception)
    {
      // The cache failure is logged and reported but not rethrown, so the lifecycle goes on with
      // an empty list and the display phase takes the no-range path.
      if (log.isWarnEnabled())
      {
        log.warn("Cannot retrieve the catalog", exception);
      }
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
    }

  }

  @Override
  public void onFulfillDisplayObjects()
  {
    if(wrappers.size() < 2){
      //if there is no range or only one, it means the ranges list isn't a real choice
      //and we choose the only one or none of them, so we can directly access to the corresponding range products
      final int themeId = this.getArguments().getInt(ARG_THEME_FILTER);
      // This tagline is the localized theme title, not the category tagline, and it is null for a
      // theme id not handled by getTagLineTitleFromTheme.
      final String tagline = getTagLineTitleFromTheme(getArguments().getInt(ARG_THEME_FILTER));
      final int themeColor = getArguments().getInt(ARG_COLOR);

      Intent intent = new Intent("onNoRangeToSelectAction");
      intent.putExtra(THEME_ID_EXTRA, themeId);
      intent.putExtra(TAGLINE_EXTRA, tagline);
      intent.putExtra(COLOR_EXTRA, themeColor);

      // Returning here skips the adapter and title setup, so on this path the host activity is
      // expected to navigate away.
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      return;
    }

    smartListAdapter = new SmartAdapters.SmartListAdapter<ListView>(this.getContext(), 1);
    // Uses the ListView found in onRetrieveDisplayObjectsCustom, which must therefore have run
    // before this method.
    smartListAdapter.setAdapter(ranges);
    smartListAdapter.setWrappers(wrappers);
    smartListAdapter.notifyDataSetChanged();

    Bundle args = getArguments();
    // The title bar takes the theme colour passed in the arguments, not any range's own colour.
    fragmentTitleContainer.setBackgroundColor(args.getInt(ARG_COLOR));
    fragmentTitle.setText(getTagLineTitleFromTheme(args.getInt(ARG_THEME_FILTER)));
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    fragmentTitle = (TextView) rootView.findViewById(R.id.fragmentTitle);
    fragmentTitleContainer = (LinearLayout) rootView.findViewById(R.id.fragmentTitleContainer);
    ranges = (ListView) rootView.findViewById(R.id.rlRangeList);
  }

  /**
   * Turns a SearchFragment theme constant into a localized title through an if-chain and returns
   * null for any id not listed.
   */
  private String getTagLineTitleFromTheme(int theme)
  {
    if(theme == SearchFragment.TAG_DB_THEME_ANTI_AGE){
      return getString(R.string.search_theme_anti_age);
    } else if (theme == SearchFragment.TAG_DB_THEME_ANTI_IMPERFECTION){
      return getString(R.string.search_theme_aquabella);
    } else if (theme == SearchFragment.TAG_DB_THEME_ANTI_TACHE){
      return getString(R.string.search_theme_anti_tache);
    } else if (theme == SearchFragment.TAG_DB_THEME_CORPS){
      return getString(R.string.search_theme_corps);
    } else if (theme == SearchFragment.TAG_DB_THEME_DEMAQUILLANTS){
      return getString(R.string.search_theme_demaquillants);
    } else if (theme == SearchFragment.TAG_DB_THEME_HOMMES){
      return getString(R.string.search_theme_hommes);
    } else if (theme == SearchFragment.TAG_DB_THEME_HYDRATATION){
      return getString(R.string.search_theme_hydratation);
    } else if (theme == SearchFragment.TAG_DB_THEME_REVE_DE_MIEL){
      return getString(R.string.search_theme_reve_de_miel);
    } else if (theme == SearchFragment.TAG_DB_THEME_SOINS_PRODIGIEUX){
      return getString(R.string.search_theme_soins_prodigieux);
    } else if (theme == SearchFragment.TAG_DB_THEME_SOLAIRES){
      return getString(R.string.search_theme_solaires);
    }else if (theme == SearchFragment.TAG_DB_THEME_AQUABELLA){
      return getString(R.string.search_theme_aquabella);
    }else if (theme == SearchFragment.TAG_DB_THEME_NUXE_BIO){
      return getString(R.string.search_theme_nuxe_bio);
    }
    return null;
  }

  /**
   * The custom {@link SmartAdapters.BusinessViewWrapper} for ranges
   */
  private final static class RangeWrappers
      extends SmartAdapters.SimpleBusinessViewWrapper<Catalog.ProductCategory.Range>
  {

    /**
     * Theme id echoed back in the selection broadcast.
     */
    final int themeId;

    /**
     * Tagline of the enclosing category, shared by every range wrapper of that category.
     */
    final String taglineGlobal;

    public RangeWrappers(Catalog.ProductCategory.Range range, int theme, String tagline)
    {
      super(range, 0, R.layout.range_item_row);
      this.themeId = theme;
      this.taglineGlobal = tagline;
    }

    @Override
    public boolean onObjectEvent(Context context, Object viewAttributes, View view, Catalog.ProductCategory.Range object, SmartAdapters.ObjectEvent type,
        int index)
    {

      // Only clicks produce a broadcast; every event type still reaches the superclass below.
      if (type == SmartAdapters.ObjectEvent.Clicked)
      {
        // Alerts the parent activity that the range was selected
        int color;
        // A malformed hex value, an unknown color name or an empty color string falls back to the
        // default text color instead of aborting the click.
        try
        {
          color = Color.parseColor(object.color);
        }
        catch (IllegalArgumentException | StringIndexOutOfBoundsException e)
        {
          color = ContextCompat.getColor(context, R.color.default_text);
        }

        // Besides the range id, the selection intent carries three values: the category tagline
        // under "taglineGlobalExtra", the range tagline under TAGLINE_EXTRA, and the parsed range
        // colour.
        Intent intent = new Intent("onSelectedRangeAction");
        intent.putExtra(THEME_ID_EXTRA, themeId);
        intent.putExtra("taglineGlobalExtra", taglineGlobal);
        intent.putExtra(TAGLINE_EXTRA, object.tagline);
        intent.putExtra("themeColorExtra", color);
        intent.putExtra("rangeIdExtra", object.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
      return super.onObjectEvent(context, viewAttributes, view, object, type, index);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, Catalog.ProductCategory.Range object)
    {
      // One RangeAttributes is created per newly inflated row, so recycled rows reuse the child
      // views it already looked up.
      return new RangeAttributes(view);
    }

    @Override
    protected void updateView(Context context, Object viewAttributes, View view, Catalog.ProductCategory.Range object, int index)
    {
      ((RangeAttributes) viewAttributes).update(object, context);
    }

  }

  /**
   * The view attributes for ranges.
   */
  private final static class RangeAttributes
  {

    /**
     * Child views of one row, looked up once in the constructor.
     */
    private TextView title;

    private SmartAppCompatImageView image;

    private TextView description;


    public RangeAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.rangeTitle);
      image = (SmartAppCompatImageView) view.findViewById(R.id.rangeImage);
      description = (TextView) view.findViewById(R.id.rangeDescription);
    }

    /**
     * Defines how a range view must be updated depending on its connected range.
     *
     * @param range
     *          the range that must be used to update the view
     * @param context
     *          the current context
     */
    public void update(Catalog.ProductCategory.Range range, Context context)
    {
      // The title is a localized prefix string followed by the range title.
      title.setText(context.getString( R.string.prefix_sign) + range.title);
      int color;
      try
      {
        // This uses the same fallback as the click handler, so a row's title colour matches the
        // colour its click broadcasts.
        color = Color.parseColor(range.color);
      }
      catch (IllegalArgumentException | StringIndexOutOfBoundsException e)
      {
        color = ContextCompat.getColor(title.getContext(), R.color.default_text);
      }

      title.setTextColor(color);
      description.setText(range.description);

      // The image loads asynchronously through BitmapDownloader into the row's image view; the
      // context must implement Smartable, or the cast throws ClassCastException.
      BitmapDownloader.getInstance().get(image, range.visualAndroid, null, ((Smartable<?>) context).getHandler(), NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
    }

  }

}
