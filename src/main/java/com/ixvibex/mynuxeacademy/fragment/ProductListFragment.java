/*
 * Lists the products of either one range or of every range of a theme, taken from the cached
 * catalog. newInstance packs the theme, range, colour and ids into the arguments.
 * onRetrieveBusinessObjects rebuilds the wrappers list from the catalog, and
 * onFulfillDisplayObjects paints the header and binds a new SmartListAdapter over that list. Each
 * row is a ProductWrappers whose ProductAttributes holder fills the row's views. A click on a row
 * sends the product id as a local broadcast under MainActivity.ON_SELECTED_PRODUCT_ACTION.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Catalog;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The products of a range, or of every range of a theme when no range was chosen.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_product_list)
public final class ProductListFragment
    extends NuxeAcademyFragment
{

  private static final String ARG_THEME_ID = "themeId";

  private static final String ARG_THEME = "theme";

  private static final String ARG_RANGE = "range";

  private static final String ARG_COLOR = "color";

  private static final String ARG_RANGE_ID = "rangeId";

  /**
   * onRetrieveBusinessObjects fills this list and onFulfillDisplayObjects hands it to the adapter,
   * so retrieval must come first.
   */
  private final List<SmartAdapters.BusinessViewWrapper<?>> wrappers = new ArrayList<>();

  private LinearLayout fragmentTitleContainer;

  private TextView fragmentTitle;

  private TextView fragmentSubtitle;

  private ListView products;

  /**
   * @param themeId the theme id, as SearchFragment gives it
   * @param theme the title of the header
   * @param range the tagline of the range, null for every range of the theme
   * @param color the color of the header
   * @param rangeId the range id, or null or "null" when unknown
   */
  public static ProductListFragment newInstance(int themeId, String theme, String range, int color, String rangeId)
  {
    final ProductListFragment fragment = new ProductListFragment();
    final Bundle args = new Bundle();
    args.putInt(ARG_THEME_ID, themeId);
    args.putString(ARG_THEME, theme);
    args.putString(ARG_RANGE, range);
    args.putInt(ARG_COLOR, color);
    args.putString(ARG_RANGE_ID, rangeId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // The arguments decide the selection: a theme id turned into a label, an optional range
    // tagline and an optional range id.
    super.onRetrieveBusinessObjects();

    final Bundle args = getArguments();
    final int themeId = args.getInt(ARG_THEME_ID);
    // getThemeLabel has no case for the aquabella id that SearchFragment.getThemeId gives.
    final String themeLabel = themeId == SearchFragment.TAG_DB_THEME_AQUABELLA ? "aquabella" : SearchFragment.getThemeLabel(themeId);
    final String range = args.getString(ARG_RANGE);
    final String rangeId = args.getString(ARG_RANGE_ID);
    // When the range id is usable it alone picks the range in any category, and the theme and the
    // tagline are ignored. Otherwise the theme label picks the category and the tagline picks the
    // range.
    final boolean byRangeId = Tools.isValidValue(rangeId);

    // The list is emptied before each retrieval, so a second retrieval does not add the rows
    // twice.
    wrappers.clear();
    try
    {
      final Catalog catalog = NuxeAcademyServices.getInstance().getCatalog(true, getPreferences().getString("language", null),
          getPreferences().getString("id", null), getPreferences().getString("token", null), getPreferences().getString("region", null));

      // A null catalog leaves the list empty.
      if (catalog != null)
      {
        for (Map.Entry<String, Catalog.ProductCategory> categoryEntry : catalog.categories.entrySet())
        {
          // Category keys are lowercased before they are compared with the theme label. For
          // example, a key "Aquabella" matches the label "aquabella".
          final Catalog.ProductCategory category = categoryEntry.getValue();
          // A range id is unique in the whole catalog; without it only the theme's category is read.
          if (category.ranges != null && (byRangeId == true || themeLabel.equals(categoryEntry.getKey().toLowerCase()) == true))
          {
            for (Catalog.ProductCategory.Range candidate : category.ranges)
            {
              // For example, rangeId "12" selects the range whose id is 12, compared as text.
              // Without a range id, a null tagline takes every range of the category, and any
              // other tagline takes the ranges whose tagline equals it exactly.
              final boolean selected = byRangeId == true ? rangeId.equals(String.valueOf(candidate.id)) : (range == null || range.equals(candidate.tagline));
              if (selected == true && candidate.items != null)
              {
                for (Catalog.ProductCategory.Range.RangeItem item : candidate.items)
                {
                  // One row per item, in catalog order. An item that is listed in two selected
                  // ranges gets two rows.
                  wrappers.add(new ProductWrappers(item));
                }
              }
            }
          }
        }
      }
    }
    catch (Values.CacheException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot retrieve the catalog", exception);
      }
      // After a cache failure the wrappers list stays empty, since it was cleared above, and the
      // list shows no product.
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    final Bundle args = getArguments();
    // Bundle.getInt gives 0 when the colour is missing, which is a fully transparent color.
    fragmentTitleContainer.setBackgroundColor(args.getInt(ARG_COLOR));
    fragmentTitle.setText(args.getString(ARG_THEME));
    fragmentSubtitle.setText(args.getString(ARG_RANGE));
    // The subtitle is hidden when no range was given, that is, when every range of the theme is
    // listed.
    fragmentSubtitle.setVisibility(TextUtils.isEmpty(args.getString(ARG_RANGE)) ? View.GONE : View.VISIBLE);

    // A fresh adapter is made at each fulfilment, attached to the ListView, then given the
    // wrappers retrieved earlier.
    final SmartAdapters.SmartListAdapter<ListView> smartListAdapter = new SmartAdapters.SmartListAdapter<ListView>(getContext(), 1);
    smartListAdapter.setAdapter(products);
    smartListAdapter.setWrappers(wrappers);
    smartListAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    fragmentTitleContainer = (LinearLayout) rootView.findViewById(R.id.fragmentTitleContainer);
    fragmentTitle = (TextView) rootView.findViewById(R.id.fragmentTitle);
    fragmentSubtitle = (TextView) rootView.findViewById(R.id.fragmentSubtitle);
    products = (ListView) rootView.findViewById(R.id.productList);
  }

  /**
   * Binds one RangeItem to a row inflated from product_item_row. The row's views are held in a
   * ProductAttributes, and update fills them for the item.
   */
  private static final class ProductWrappers
      extends SmartAdapters.SimpleBusinessViewWrapper<Catalog.ProductCategory.Range.RangeItem>
  {

    public ProductWrappers(Catalog.ProductCategory.Range.RangeItem item)
    {
      super(item, 0, R.layout.product_item_row);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, Catalog.ProductCategory.Range.RangeItem item)
    {
      return new ProductAttributes(view);
    }

    @Override
    protected void updateView(Context context, Object viewAttributes, View view, Catalog.ProductCategory.Range.RangeItem item, int index)
    {
      ((ProductAttributes) viewAttributes).update(context, item);
    }

    @Override
    public Intent computeIntent(Context context, Object viewAttributes, View view, Catalog.ProductCategory.Range.RangeItem item, SmartAdapters.ObjectEvent event, int index)
    {
      // Only a click sends the broadcast, with the product id under "businessObject". The
      // superclass result is still returned for every event.
      if (event == SmartAdapters.ObjectEvent.Clicked)
      {
        final Intent intent = new Intent(MainActivity.ON_SELECTED_PRODUCT_ACTION);
        intent.putExtra("businessObject", item.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
      return super.computeIntent(context, viewAttributes, view, item, event, index);
    }

  }

  /**
   * Holds the four views of a row, so they are looked up once per row view instead of at each
   * update.
   */
  private static final class ProductAttributes
  {

    private final ImageView image;

    private final TextView title;

    private final TextView subtitle;

    private final TextView description;

    public ProductAttributes(View view)
    {
      image = (ImageView) view.findViewById(R.id.productImage);
      title = (TextView) view.findViewById(R.id.productTitle);
      subtitle = (TextView) view.findViewById(R.id.productSubtitle);
      description = (TextView) view.findViewById(R.id.productDescription);
    }

    public void update(Context context, Catalog.ProductCategory.Range.RangeItem item)
    {
      title.setText(item.title);
      subtitle.setText(item.subtitle);
      description.setText(item.listDescription);
      // The adapter inflates the rows with the activity, which is Smartable.
      BitmapDownloader.getInstance().get(image, item.listVisual, null, ((Smartable<?>) context).getHandler(), NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
    }

  }

}
