/*
 * Shows the search screen: a grid of theme tiles, a search field and a suggestion list built from
 * the cached catalog. Views are bound in onRetrieveDisplayObjectsCustom, the catalog is fetched in
 * onRetrieveBusinessObjects, and listeners are wired in onFulfillDisplayObjects, which also hides
 * the progress bar shown during binding. Each change to the query text stores the filter and
 * rebuilds the list from range and item wrappers. Clicks on those rows, and taps on painted pixels
 * of a tile, become local broadcasts for other screens to handle. A range click makes a round
 * trip: its static row broadcasts the range, this fragment's own listener receives it, and
 * computeRange broadcasts it again with theme id, taglines and color added.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Catalog;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.framework.SmartAdapters;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Displays the search page with also the main navigation buttons.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_search)
public final class SearchFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener, View.OnTouchListener, SearchView.OnQueryTextListener, AppPublics.BroadcastListenerProvider
{

  // Public class members

  /**
   * The item ID representing the current item.
   */
  public static final String THEME_ID_EXTRA = "themeIdExtra";

  /**
   * The item color representing the current item.
   */
  public static final String THEME_COLOR_EXTRA = "themeColorExtra";

  /**
   * The item name representing the current item.
   */
  public static final String TAGLINE_GLOBAL_EXTRA = "taglineGlobalExtra";

  /**
   * The item tagline representing the current item.
   */
  public static final String TAGLINE_EXTRA = "taglineExtra";

  /**
   * The range id representing the current item.
   */
  public static final String RANGE_ID_EXTRA = "rangeIdExtra";

  /**
   * The item id for the hydratation element.
   */
  public static final int TAG_DB_THEME_HYDRATATION = 10;

  /**
   * The item id for the anti-age element.
   */
  public static final int TAG_DB_THEME_ANTI_AGE = 1;

  /**
   * The item id for the anti tâches element.
   */
  public static final int TAG_DB_THEME_ANTI_TACHE = 2;

  /**
   * The item id for the rêve de miel element.
   */
  public static final int TAG_DB_THEME_REVE_DE_MIEL = 3;

  /**
   * The item id for the solins prodigieux element.
   */
  public static final int TAG_DB_THEME_SOINS_PRODIGIEUX = 4;

  /**
   * The item id for the anti impérfections element.
   */
  public static final int TAG_DB_THEME_ANTI_IMPERFECTION = 5;

  /**
   * The item id for the hommes element.
   */
  public static final int TAG_DB_THEME_HOMMES = 6;

  /**
   * The item id for the démaquillants element.
   */
  public static final int TAG_DB_THEME_DEMAQUILLANTS = 7;

  /**
   * The item id for the soliares element.
   */
  public static final int TAG_DB_THEME_SOLAIRES = 8;

  /**
   * The item id for the corps element.
   */
  public static final int TAG_DB_THEME_CORPS = 9;

  /**
   * The item id for the aquabella element.
   */
  public static final int TAG_DB_THEME_AQUABELLA = 11;

  /**
   * The item id for the nux bio element.
   */
  public static final int TAG_DB_THEME_NUXE_BIO = 12;

  // Private class members

  private static final String ON_RANGE_CLICKED_ACTION = "onRangeClickedAction";

  /**
   * Upper bound in milliseconds between ACTION_DOWN and ACTION_UP for a tile touch to count as a
   * tap in onTouch. The comparison is strict, so a press lasting 1000 ms or more is ignored.
   */
  private static final int MAX_CLICK_DURATION = 1000;

  /**
   * Upper bound on finger travel between down and up, measured in dp because distance converts its
   * pixel result with the screen density. For example, 15 dp is 30 px on a density 2.0 screen. The
   * comparison is strict.
   */
  private static final int MAX_CLICK_DISTANCE = 15;

  /**
   * Holds the root view of the fragment.
   */
  private View rootView;

  /**
   * Field holding the title of the screen.
   */
  private TextView title;

  /**
   * Field holding the search view element..
   */
  private SearchView search;

  /**
   * Field holding the search view clear element..
   */
  private ImageView searchClear;

  /**
   * Field holding the list of suggestion element..
   */
  private ListView suggestionList;

  /**
   * Field holding the hydratation container element..
   */
  private RelativeLayout hydratationContainer;

  /**
   * Field holding the anti age container element..
   */
  private RelativeLayout antiAgeContainer;

  /**
   * Field holding the anti tâches container element..
   */
  private RelativeLayout antiTachesContainer;

  /**
   * Field holding the text label of the anti tâches container element..
   */
  private TextView antiTachesTextView;

  /**
   * Field holding the rêve de miel container element..
   */
  private RelativeLayout reveDeMielContainer;

  /**
   * Field holding the soins prodigieux container element..
   */
  private RelativeLayout soinsProdigieuxContainer;

  /**
   * Field holding the hommes container element..
   */
  private RelativeLayout hommesContainer;

  /**
   * Field holding the démaquillants container element..
   */
  private RelativeLayout demaquillantsContainer;

  /**
   * Field holding the soliares container element..
   */
  private RelativeLayout solairesContainer;

  /**
   * Field holding the corps container element..
   */
  private RelativeLayout corpsContainer;

  /**
   * Field holding the nux bio container element..
   */
  private RelativeLayout nuxeBioContainer;

  /**
   * Field holding the field filter.
   */
  private String filter;

  /**
   * Field holding the catalog..
   */
  private Catalog catalog;

  /**
   * Field holding the timer for pressed zones.
   */
  private long pressStartTime;

  /**
   * Field holding the last touched x coordinate.
   */
  private float pressedX;

  /**
   * Field holding the last touched y coordinate.
   */
  private float pressedY;

  // Field holding the list view adapter.
  private SmartAdapters.SmartListAdapter<ListView> smartListAdapter;

  /**
   * Supplies the receiver for ON_RANGE_CLICKED_ACTION, which RangeWrappers sends when a range row
   * is clicked. The broadcast lets that static nested class, which holds no fragment reference,
   * reach computeRange on this instance.
   */
  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        // Only the private range-click action is subscribed, so the theme, range and product
        // actions this class sends are not delivered back to it.
        return new IntentFilter(SearchFragment.ON_RANGE_CLICKED_ACTION);
      }

      @Override
      public void onReceive(Intent intent)
      {
        if (SearchFragment.ON_RANGE_CLICKED_ACTION.equals(intent.getAction()) == true)
        {
          // The range arrives as a serializable extra under "businessObject", the same key
          // RangeWrappers.computeIntent writes it with.
          Catalog.ProductCategory.Range range = (Catalog.ProductCategory.Range) intent.getSerializableExtra("businessObject");
          // computeRange resolves the range against the current catalog by id. If the filter has
          // been cleared in the meantime, nothing is sent.
          computeRange(range);
        }
      }

    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Declares that this fragment contributes to the host's options menu. The view itself comes
    // from the superclass, and this fragment's annotation names the layout.
    setHasOptionsMenu(true);

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    try
    {
      // Fetches the catalog through the web-services singleton, using the language, id, token and
      // region stored in preferences. Each of these is passed as null when it is absent. The first
      // argument is forwarded unchanged.
      catalog = NuxeAcademyServices.getInstance().getCatalog(
          true,
          getPreferences().getString("language", null),
          getPreferences().getString("id", null),
          getPreferences().getString("token", null),
          getPreferences().getString("region", null));
    }
    catch (Values.CacheException exception)
    {
      // On a cache failure the catalog field keeps its previous value, which is null on a first
      // load. While it is null, updateProductList and computeRange do nothing, so searches show an
      // empty list until a later load succeeds.
      if (log.isWarnEnabled())
      {
        log.warn("Cannot retrieve the catalog", exception);
      }
      // Hands the exception to the aggregate's handler after logging, so the failure is reported
      // as well as logged at warn level.
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onFulfillDisplayObjects()
  {
    rootView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.search_background, null));
    // The drawing cache is enabled on every tile because onTouch copies v.getDrawingCache() to
    // test the pixel under the finger. Without it, that copy has no rendering to read.
    this.hydratationContainer.setDrawingCacheEnabled(true);
    this.antiAgeContainer.setDrawingCacheEnabled(true);
    this.antiTachesContainer.setDrawingCacheEnabled(true);
    this.reveDeMielContainer.setDrawingCacheEnabled(true);
    this.soinsProdigieuxContainer.setDrawingCacheEnabled(true);
    this.hommesContainer.setDrawingCacheEnabled(true);
    this.demaquillantsContainer.setDrawingCacheEnabled(true);
    this.solairesContainer.setDrawingCacheEnabled(true);
    this.corpsContainer.setDrawingCacheEnabled(true);
    this.nuxeBioContainer.setDrawingCacheEnabled(true);

    // All ten tiles share this fragment as their touch listener. selectTheme tells them apart
    // later by view id.
    this.hydratationContainer.setOnTouchListener(this);
    this.antiAgeContainer.setOnTouchListener(this);
    this.antiTachesContainer.setOnTouchListener(this);
    this.reveDeMielContainer.setOnTouchListener(this);
    this.soinsProdigieuxContainer.setOnTouchListener(this);
    this.hommesContainer.setOnTouchListener(this);
    this.demaquillantsContainer.setOnTouchListener(this);
    this.solairesContainer.setOnTouchListener(this);
    this.corpsContainer.setOnTouchListener(this);
    this.nuxeBioContainer.setOnTouchListener(this);

    // Every text change goes through onQueryTextChange, which decides whether updateProductList
    // must run.
    this.search.setOnQueryTextListener(this);

    // The separate clear image, not the search field's own close button, resets the query. It is
    // the only view whose clicks onClick handles.
    this.searchClear.setOnClickListener(this);

    // Keeps the search field expanded as a text box instead of collapsing it to an icon.
    search.setIconifiedByDefault(false);
    // A 0 by 0 layout used below to collapse the magnifier icon so that it takes no space in the
    // field.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);

    // The field's internal parts are looked up by framework id name. getIdentifier returns 0 when
    // the name is absent, and findViewById then yields null, which is why the button is checked
    // before use.
    final int searchCloseId = getResources().getIdentifier("android:id/search_close_btn", null, null);
    ImageView closeButton = (ImageView) search.findViewById(searchCloseId);
    if (closeButton != null)
    {
      // Set padding
      closeButton.setPadding(0, 0, 0, 0);
      // Replacing the image with a one-pixel drawable and removing the padding hides the built-in
      // close button, leaving searchClear as the visible clear control.
      closeButton.setImageResource(R.drawable.empty_pixel);
    }

    final int searchMagIconId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
    if (searchMagIconId != 0)
    {
      final ImageView searchMagIcon = (ImageView) search.findViewById(searchMagIconId);
      searchMagIcon.setPadding(0, 0, 0, 0);
      searchMagIcon.setImageResource(R.drawable.empty_pixel);
      searchMagIcon.setLayoutParams(params);
    }

    // The plate is the field's background strip. Its drawable is swapped for the one-pixel image
    // so that the screen background shows through.
    final int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
    if (searchPlateId != 0)
    {
      final LinearLayout searchPlate = (LinearLayout) search.findViewById(searchPlateId);
      searchPlate.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.empty_pixel, null));
    }

    // Close the progress bar
    final Intent intent = new Intent("onToggleProgressBarAction");
    // Sends false on the same action that onRetrieveDisplayObjectsCustom sent true on, hiding the
    // progress bar once the tiles and field are wired.
    intent.putExtra("businessObject", false);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  @Override
  public boolean onQueryTextChange(String newText)
  {
    // Empty text is normalized to null so that "" and null count as the same no-filter state.
    String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
    // No rebuild happens when both the old and new filters are empty, for example on the empty
    // callback a cleared field produces.
    if (filter == null && newFilter == null)
    {
      // Don't do anything!
      return true;
    }
    // An unchanged filter is skipped. For example, "hyd" followed by "hyd" returns here, "hyd" to
    // "hydr" rebuilds, and "hyd" to "" stores null and rebuilds to an empty list.
    if (filter != null && filter.equals(newFilter) == true)
    {
      // Don't do anything!
      return true;
    }

    filter = newFilter;
    updateProductList();
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query)
  {
    // Returning true marks the submit as handled, so the list stays driven only by text changes.
    return true;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    // A tile consumes ACTION_DOWN by returning true. This is needed so that the following
    // ACTION_UP for the same gesture is delivered to this listener.
    switch (event.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        // The start time and position are shared fields that each down event overwrites. A tap is
        // judged only against the most recent down.
        pressStartTime = System.currentTimeMillis();
        pressedX = event.getX();
        pressedY = event.getY();
        return true;
      case MotionEvent.ACTION_UP:
      {
        // Example: a down at 200 ms and an up at 500 ms give 300 ms, which is below the 1000 ms
        // limit.
        final long pressDuration = System.currentTimeMillis() - pressStartTime;
        // Example: a down at (100,100) and an up at (106,108) at density 2.0 give 10 px, which is
        // 5 dp, below the 15 dp limit.
        final float distanceInDp = distance(pressedX, pressedY, event.getX(), event.getY());
        if (pressDuration < MAX_CLICK_DURATION && distanceInDp < MAX_CLICK_DISTANCE)
        {
          // Copies the tile's cached rendering. Event coordinates are relative to the view, so
          // they index this bitmap directly.
          final Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
          // Bitmap.getPixel throws when its coordinates lie outside the bitmap, and an up event
          // can land outside the view when the finger slides off. Coordinates of exactly zero are
          // rejected as well.
          if (bitmap != null && event.getX() > 0 && event.getY() > 0
              && event.getX() < bitmap.getWidth() && event.getY() < bitmap.getHeight())
          {
            // A fully transparent pixel means the finger is outside the painted shape of the tile.
            // Only the drawn part of a tile therefore opens a theme.
            if (bitmap.getPixel((int) event.getX(), (int) event.getY()) == Color.TRANSPARENT)
            {
              // We have detected a touch event, but on a transparent ares; we ignore it
              return false;
            }
            // Clearing the query without submitting goes through onQueryTextChange, which empties
            // the suggestion list before the theme broadcast is sent.
            search.setQuery("", false);
            search.clearFocus();
            selectTheme(v.getId());
            return true;
          }
        }
      }
    }

    // Move and cancel events end here, as do ups that fail the time, distance or bounds checks.
    return false;
  }

  @Override
  public void onClick(View v)
  {
    if (v == searchClear)
    {
      // As in onTouch, the cleared text flows through onQueryTextChange, which sets filter to null
      // and empties the list. Removing focus lets the field drop the keyboard.
      search.setQuery("", false);
      search.clearFocus();
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    // Kept so that onFulfillDisplayObjects can set the screen background.
    this.rootView = rootView;
    // Show the progress bar
    Intent intent = new Intent("onToggleProgressBarAction");
    // true shows the progress bar. It is matched by the false sent at the end of
    // onFulfillDisplayObjects.
    intent.putExtra("businessObject", true);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

    // Panning keeps the layout size fixed when the keyboard opens, so the tile grid is not
    // squeezed.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    title = (TextView) rootView.findViewById(R.id.fragmentTitle);

    search = (SearchView) rootView.findViewById(R.id.sSearchView);
    searchClear = (ImageView) rootView.findViewById(R.id.sSearchViewClear);

    suggestionList = (ListView) rootView.findViewById(R.id.sSuggestionList);

    hydratationContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonHydratationContainer);
    antiAgeContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonAntiAgeContainer);
    antiTachesContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonAntiTacheContainer);
    antiTachesTextView = (TextView) rootView.findViewById(R.id.textViewAntiTache);
    reveDeMielContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonReveDeMielContainer);
    soinsProdigieuxContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonSoinsProdigieuxContainer);
    hommesContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonHommesContainer);
    demaquillantsContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonDemaquillantContainer);
    solairesContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonSolaireContainer);
    corpsContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonCorpsContainer);
    nuxeBioContainer = (RelativeLayout) rootView.findViewById(R.id.sButtonNuxeBio);

    title.setText(getString(R.string.train_products));

    Map<String, String> settings = Tools.getSettings(getContext());
    // The regions AS, MO and TR get the alternative label for the anti-taches tile. A null or any
    // other region gets the default label.
    if (settings.get("region") != null &&
        (settings.get("region").equals("AS") ||
         settings.get("region").equals("MO") ||
         settings.get("region").equals("TR")))
    {

      antiTachesTextView.setText(R.string.search_theme_anti_tache_exception);
    }
    else
    {
      antiTachesTextView.setText(R.string.search_theme_anti_tache);
    }

    // The language is read from the "settings" shared preferences and defaults to "fr". For "el",
    // the hommes and anti-taches tiles are hidden; INVISIBLE keeps their space, so the other tiles
    // stay in place.
    String language = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).
                            getString("language", "fr");
    if (language.equals("el") == true)
    {
      hommesContainer.setVisibility(View.INVISIBLE);
      antiTachesContainer.setVisibility(View.INVISIBLE);
    }

    // Two view types: 0 for RangeItemWrappers rows and 1 for RangeWrappers rows, matching the type
    // each wrapper passes to its superclass constructor.
    smartListAdapter = new SmartAdapters.SmartListAdapter<>(getContext(), 2 /* There is 2 view types */);
    this.smartListAdapter.setAdapter(this.suggestionList);
  }

  /**
   * Maps a catalog category key, ignoring case, to a TAG_DB_THEME id. For example, "Anti_Age"
   * becomes "anti_age", which maps to 1. Keys outside the listed cases return -1.
   */
  private int getThemeId(String code)
  {
    switch (code.toLowerCase())
    {
      case "hydratation":
        return SearchFragment.TAG_DB_THEME_HYDRATATION;
      case "anti_age":
        return SearchFragment.TAG_DB_THEME_ANTI_AGE;
      case "anti_tache":
        return SearchFragment.TAG_DB_THEME_ANTI_TACHE;
      case "reve_de_miel":
        return SearchFragment.TAG_DB_THEME_REVE_DE_MIEL;
      case "soins_prodigieux":
        return SearchFragment.TAG_DB_THEME_SOINS_PRODIGIEUX;
      case "hommes":
        return SearchFragment.TAG_DB_THEME_HOMMES;
      case "demaquillants":
        return SearchFragment.TAG_DB_THEME_DEMAQUILLANTS;
      case "solaires":
        return SearchFragment.TAG_DB_THEME_SOLAIRES;
      case "corps":
        return SearchFragment.TAG_DB_THEME_CORPS;
      case "aquabella":
        return SearchFragment.TAG_DB_THEME_AQUABELLA;
      default:
        return -1;
    }
  }

  /**
   * Takes the same keys as getThemeId and resolves each to an ARGB color from resources. Unknown
   * keys return -1 before any resource lookup.
   */
  private int getThemeColor(Context context, String code)
  {
    int color;
    switch (code.toLowerCase())
    {
      case "hydratation":
        color = R.color.search_theme_hydratation;
        break;
      case "anti_age":
        color = R.color.search_theme_anti_age;
        break;
      case "anti_tache":
        color = R.color.search_theme_anti_taches;
        break;
      case "reve_de_miel":
        color = R.color.search_theme_reve_de_miel;
        break;
      case "soins_prodigieux":
        color = R.color.search_theme_soins_prodigieux;
        break;
      case "hommes":
        color = R.color.search_theme_hommes;
        break;
      case "demaquillants":
        color = R.color.search_theme_demaquillants;
        break;
      case "solaires":
        color = R.color.search_theme_solaires;
        break;
      case "corps":
        color = R.color.search_theme_corps;
        break;
      case "aquabella":
        color = R.color.search_theme_aquabella;
        break;
      default:
        return -1;
    }
    return ContextCompat.getColor(context, color);
  }

  /**
   * Finds the category that owns the clicked range by scanning every category's ranges in the
   * map's iteration order. The first id match sends one onSelectedRangeAction broadcast carrying
   * the theme id, category tagline, range tagline, color and range id. Nothing is sent while the
   * filter is empty, while the catalog is null, or when no id matches.
   */
  private void computeRange(Catalog.ProductCategory.Range clickedRange)
  {
    if (TextUtils.isEmpty(filter) == false && catalog != null)
    {
      for (Map.Entry<String, Catalog.ProductCategory> categoryEntry : catalog.categories.entrySet())
      {
        Catalog.ProductCategory category = categoryEntry.getValue();
        if (category.ranges != null)
        {
          for (Catalog.ProductCategory.Range range : category.ranges)
          {
            // Ranges are matched by id, because the range received through the broadcast extra is
            // not required to be the same instance held in the catalog.
            if (clickedRange.id == range.id)
            {
              int id = getThemeId(categoryEntry.getKey());
              String taglineGlobal = category.tagline;
              String tagline = range.tagline;
              int color = getThemeColor(getContext(), categoryEntry.getKey());
              int rangeId = range.id;
              final Intent intent = new Intent("onSelectedRangeAction");
              intent.putExtra(SearchFragment.THEME_ID_EXTRA, id);
              intent.putExtra(SearchFragment.TAGLINE_GLOBAL_EXTRA, taglineGlobal);
              intent.putExtra(SearchFragment.TAGLINE_EXTRA, tagline);
              intent.putExtra(SearchFragment.THEME_COLOR_EXTRA, color);
              intent.putExtra(SearchFragment.RANGE_ID_EXTRA, rangeId);
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
              // Returning after the first broadcast means a range id that appears in several
              // categories is sent once, for the first category visited.
              return;
            }
          }
        }
      }
    }
  }

  /**
   * A suggestion row for a range whose own tagline, title or description matches the filter. It
   * uses view type 1.
   */
  private static final class RangeWrappers
      extends SmartAdapters.SimpleBusinessViewWrapper<Catalog.ProductCategory.Range>
  {

    public RangeWrappers(Catalog.ProductCategory.Range range)
    {
      super(range, 1, R.layout.search_item_row);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, Catalog.ProductCategory.Range modelObject)
    {
      return new RangeAttributes(view);
    }

    @Override
    protected void updateView(Context context, Object viewAttributes, View view, Catalog.ProductCategory.Range modelObject, int indexInList)
    {
      ((RangeAttributes) viewAttributes).update(modelObject);
    }

    /**
     * On a click, broadcasts the range to the fragment's listener, which turns it into
     * onSelectedRangeAction, then hides the keyboard. Other events skip both steps.
     */
    @Override
    public Intent computeIntent(Context context, Object hierarchy, View view, Catalog.ProductCategory.Range modelObject, SmartAdapters.ObjectEvent event, int indexInList)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked)
      {
        Intent intent = new Intent(ON_RANGE_CLICKED_ACTION);
        intent.putExtra("businessObject", modelObject);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        hideKeyboard(context, view);
      }
      // The superclass result is returned for every event, whether or not it was a click.
      return super.computeIntent(context, hierarchy, view, modelObject, event, indexInList);
    }

    /**
     * Hides the soft keyboard using the clicked row's window token. The manager lookup is
     * null-checked before use.
     */
    private void hideKeyboard(Context context, View view)
    {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
      {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }

  }

  /**
   * Holds the row's title view, found once in the constructor, so that update only has to set the
   * text.
   */
  private static final class RangeAttributes
  {

    private TextView title;

    public RangeAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.searchTitle);
    }

    public void update(Catalog.ProductCategory.Range range)
    {
      title.setText(range.title);
    }

  }

  /**
   * A suggestion row for a single product item. It uses view type 0 and shares the row layout with
   * range rows.
   */
  private static final class RangeItemWrappers
      extends SmartAdapters.SimpleBusinessViewWrapper<Catalog.ProductCategory.Range.RangeItem>
  {

    public RangeItemWrappers(Catalog.ProductCategory.Range.RangeItem rangeItem)
    {
      super(rangeItem, 0, R.layout.search_item_row);
    }

    @Override
    protected Object extractNewViewAttributes(Context context, View view, Catalog.ProductCategory.Range.RangeItem modelObject)
    {
      return new RangeItemAttributes(view);
    }

    @Override
    protected void updateView(Context context, Object viewAttributes, View view, Catalog.ProductCategory.Range.RangeItem modelObject, int indexInList)
    {
      ((RangeItemAttributes) viewAttributes).update(modelObject);
    }

    @Override
    public Intent computeIntent(Context context, Object hierarchy, View view, Catalog.ProductCategory.Range.RangeItem modelObject, SmartAdapters.ObjectEvent event, int indexInList)
    {
      if (event == SmartAdapters.ObjectEvent.Clicked)
      {
        // Only the item id is sent under "businessObject", not the item itself.
        Intent intent = new Intent("onSelectedProductAction");
        intent.putExtra("businessObject", modelObject.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        hideKeyboard(context, view);
      }
      return super.computeIntent(context, hierarchy, view, modelObject, event, indexInList);
    }

    private void hideKeyboard(Context context, View view)
    {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null)
      {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }

  }

  private static final class RangeItemAttributes
  {

    private TextView title;

    public RangeItemAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.searchTitle);
    }

    public void update(Catalog.ProductCategory.Range.RangeItem rangeItem)
    {
      // Shows listname, which is one of the fields updateProductList matches against.
      title.setText(rangeItem.listname);
    }

  }

  /**
   * Rebuilds the suggestion list by a case-insensitive substring search of the lowercased filter
   * over every category, range and item. Within each range, the range row, if it matches, comes
   * before that range's matching items. A matching category tagline does not add a row of its own.
   */
  private void updateProductList()
  {
    List filteredList = new ArrayList<>();
    if (TextUtils.isEmpty(filter) == false && catalog != null)
    {
      // The filter is lowercased once here, and each field is lowercased before comparison, so
      // "MIEL" matches "miel".
      String currentFilter = filter.toLowerCase();
      for (Map.Entry<String, Catalog.ProductCategory> categoryEntry : catalog.categories.entrySet())
      {
        Catalog.ProductCategory category = categoryEntry.getValue();
        boolean displayAll = false;
        // A category tagline match sets displayAll, which makes every item in every range of that
        // category qualify, but not the range rows themselves.
        if (TextUtils.isEmpty(category.tagline) == false && category.tagline.toLowerCase().contains(currentFilter) == true)
        {
          displayAll = true;
        }
        if (category.ranges != null)
        {
          for (Catalog.ProductCategory.Range range : category.ranges)
          {
            // A range whose items are null is skipped entirely, including its own row, even when
            // its title matches.
            if (range.items != null)
            {
              boolean addRange = false;
              if (TextUtils.isEmpty(range.tagline) == false && range.tagline.toLowerCase().contains(currentFilter) == true)
              {
                addRange = true;
              }
              if (TextUtils.isEmpty(range.title) == false && range.title.toLowerCase().contains(currentFilter) == true)
              {
                addRange = true;
              }
              if (TextUtils.isEmpty(range.description) == false && range.description.toLowerCase().contains(currentFilter) == true)
              {
                addRange = true;
              }
              if (addRange == true)
              {
                // The flag ensures a range is added once, even when its tagline, title and
                // description all match.
                filteredList.add(new RangeWrappers(range));
              }

              for (Catalog.ProductCategory.Range.RangeItem rangeItem : range.items)
              {
                // Items start from displayAll and switch to true if any listed field matches. For
                // example, with the filter "gel", an item whose skinType contains "Gel" is added.
                boolean addItem = displayAll;

                if (TextUtils.isEmpty(rangeItem.listname) == false && rangeItem.listname.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.detailWhatIsThereToKnow) == false && rangeItem.detailWhatIsThereToKnow.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.detailHowToSell) == false && rangeItem.detailHowToSell.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.detailFirstline) == false && rangeItem.detailFirstline.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.detailSecondline) == false && rangeItem.detailSecondline.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.detailThirdline) == false && rangeItem.detailThirdline.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.skinType) == false && rangeItem.skinType.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.subtitle) == false && rangeItem.subtitle.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (TextUtils.isEmpty(rangeItem.listDescription) == false && rangeItem.listDescription.toLowerCase().contains(currentFilter) == true)
                {
                  addItem = true;
                }
                if (addItem == true)
                {
                  filteredList.add(new RangeItemWrappers(rangeItem));
                }
              }
            }
          }
        }
      }
    }
    // With an empty filter or a null catalog, filteredList stays empty, so setting it clears the
    // list.
    smartListAdapter.setWrappers(filteredList);

    // The change notification is posted through the fragment's handler to run after the wrappers
    // have been replaced.
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        smartListAdapter.notifyDataSetChanged();
      }
    });
  }

  /**
   * Euclidean distance between the two points in pixels, converted to dp. For example, (0,0) to
   * (3,4) is 5 px, which is 2.5 dp at density 2.0.
   */
  private float distance(float x1, float y1, float x2, float y2)
  {
    float x = x1 - x2;
    float y = y1 - y2;

    return pxToDp((float) Math.sqrt(x * x + y * y));
  }

  private float pxToDp(float px)
  {
    // Divides by the display density. For example, 15 px at density 1.5 is 10 dp.
    return (px / getContext().getResources().getDisplayMetrics().density);
  }

  /**
   * Broadcasts onSelectedThemeAction with the theme id and the resolved color for the tapped tile.
   * If the view id matches no case, both values stay -1 and the broadcast is still sent.
   */
  private void selectTheme(int tabId)
  {
    Intent intent = new Intent("onSelectedThemeAction");

    int id = -1, color = -1;
    switch (tabId)
    {
      case R.id.sButtonHydratationContainer:
        id = TAG_DB_THEME_HYDRATATION;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_hydratation);
        break;
      case R.id.sButtonAntiAgeContainer:
        id = TAG_DB_THEME_ANTI_AGE;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_anti_age);
        break;
      case R.id.sButtonAntiTacheContainer:
        id = TAG_DB_THEME_ANTI_TACHE;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_anti_taches);
        break;
      case R.id.sButtonReveDeMielContainer:
        id = TAG_DB_THEME_REVE_DE_MIEL;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_reve_de_miel);
        break;
      case R.id.sButtonSoinsProdigieuxContainer:
        id = TAG_DB_THEME_SOINS_PRODIGIEUX;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_soins_prodigieux);
        break;
      case R.id.sButtonAquabellaContainer:
        id = TAG_DB_THEME_ANTI_IMPERFECTION;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_aquabella);
        break;
      case R.id.sButtonHommesContainer:
        id = TAG_DB_THEME_HOMMES;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_hommes);
        break;
      case R.id.sButtonDemaquillantContainer:
        id = TAG_DB_THEME_DEMAQUILLANTS;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_demaquillants);
        break;
      case R.id.sButtonSolaireContainer:
        id = TAG_DB_THEME_SOLAIRES;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_solaires);
        break;
      case R.id.sButtonCorpsContainer:
        id = TAG_DB_THEME_CORPS;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_corps);
        break;
      case R.id.sButtonNuxeBio:
        id = TAG_DB_THEME_NUXE_BIO;
        color = ContextCompat.getColor(getContext(), R.color.search_theme_nuxe_bio);
        break;
    }
    intent.putExtra(SearchFragment.THEME_ID_EXTRA, id);
    intent.putExtra(SearchFragment.THEME_COLOR_EXTRA, color);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  /**
   * Maps a TAG_DB_THEME id back to its lowercase code string. Any id not listed returns an empty
   * string.
   */
  public static String getThemeLabel(int id)
  {

    switch (id)
    {
      case SearchFragment.TAG_DB_THEME_HYDRATATION:
        return "hydratation";
      case SearchFragment.TAG_DB_THEME_ANTI_AGE:
        return "anti_age";
      case SearchFragment.TAG_DB_THEME_ANTI_TACHE:
        return "anti_tache";
      case SearchFragment.TAG_DB_THEME_REVE_DE_MIEL:
        return "reve_de_miel";
      case SearchFragment.TAG_DB_THEME_SOINS_PRODIGIEUX:
        return "soins_prodigieux";
      case SearchFragment.TAG_DB_THEME_HOMMES:
        return "hommes";
      case SearchFragment.TAG_DB_THEME_DEMAQUILLANTS:
        return "demaquillants";
      case SearchFragment.TAG_DB_THEME_SOLAIRES:
        return "solaires";
      case SearchFragment.TAG_DB_THEME_CORPS:
        return "corps";
      case SearchFragment.TAG_DB_THEME_ANTI_IMPERFECTION:
        return "aquabella";
      case SearchFragment.TAG_DB_THEME_NUXE_BIO:
        return "nuxebio-fr-58";
      default:
        return "";
    }
  }

}
