/*
 * Shows one catalog product and lets the user play or pause its mp3 through the shared
 * MediaPlayerManager. newInstance stores the product id in the arguments.
 * onRetrieveBusinessObjects reads the catalog and scans every category, range and item for that
 * id. onFulfillDisplayObjects then fills the views that onRetrieveDisplayObjectsCustom bound, and
 * skips them when nothing was found. The audioStarted flag links onClick to onPause, so the player
 * is reset only when this screen asked it to play.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Catalog;
import com.ixvibex.mynuxeacademy.tools.MediaPlayerManager;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.Map;

/**
 * The sheet of a product of the catalog, with its audio presentation when it has one.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_product_detail)
public final class ProductDetailFragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  /**
   * onRetrieveBusinessObjects reads the product id back from the arguments under this key.
   */
  private static final String ARG_PRODUCT_ID = "productId";

  /**
   * Stays null when the catalog cannot be read or holds no item with the id.
   * onFulfillDisplayObjects checks for that before it touches any view.
   */
  private Catalog.ProductCategory.Range.RangeItem item;

  /**
   * True once this screen has asked the media player for the item's mp3.
   */
  private boolean audioStarted;

  private TextView title;

  private ImageView visual;

  private TextView subtitle;

  private TextView skinType;

  private TextView description;

  private TextView whatIsThereToKnow;

  private TextView howToSell;

  private Button play;

  /**
   * @param productId the id of a product (RangeItem) of the catalog
   */
  public static ProductDetailFragment newInstance(int productId)
  {
    final ProductDetailFragment fragment = new ProductDetailFragment();
    final Bundle args = new Bundle();
    args.putInt(ARG_PRODUCT_ID, productId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // Bundle.getInt gives 0 when the key is absent, so a fragment built without newInstance
    // searches for id 0.
    final int productId = getArguments().getInt(ARG_PRODUCT_ID);
    try
    {
      // fromCache is true, so a cached catalog answers when there is one. The same preference keys
      // are read by ProductListFragment.
      final Catalog catalog = NuxeAcademyServices.getInstance().getCatalog(true, getPreferences().getString("language", null),
          getPreferences().getString("id", null), getPreferences().getString("token", null), getPreferences().getString("region", null));

      if (catalog != null)
      {
        // The first matching item wins: the return leaves all three loops at once. Categories or
        // ranges without a list are skipped.
        for (Map.Entry<String, Catalog.ProductCategory> categoryEntry : catalog.categories.entrySet())
        {
          if (categoryEntry.getValue().ranges != null)
          {
            for (Catalog.ProductCategory.Range range : categoryEntry.getValue().ranges)
            {
              if (range.items != null)
              {
                for (Catalog.ProductCategory.Range.RangeItem rangeItem : range.items)
                {
                  if (rangeItem.id == productId)
                  {
                    item = rangeItem;
                    return;
                  }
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
      // On a cache failure item stays null, so the screen stays empty after the issue is handed to
      // the aggregate's exception handler.
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // A product missing from the catalog leaves the screen empty.
    if (item == null)
    {
      return;
    }
    title.setText(item.title);
    subtitle.setText(item.subtitle);
    skinType.setText(item.skinType);
    // join drops empty parts. For example, "A", "" and "C" give "A\nC", with no blank line.
    description.setText(join(item.detailFirstline, item.detailSecondline, item.detailThirdline));
    // An empty section text clears the whole view, so its header never shows alone. Otherwise the
    // header and the text are on two lines.
    whatIsThereToKnow.setText(TextUtils.isEmpty(item.detailWhatIsThereToKnow) ? null : join(getString(R.string.product_what_to_know), item.detailWhatIsThereToKnow));
    howToSell.setText(TextUtils.isEmpty(item.detailHowToSell) ? null : join(getString(R.string.product_how_to_sell), item.detailHowToSell));
    // The play button, hidden by the layout, shows for a product with an mp3.
    play.setVisibility(Tools.isValidValue(item.mp3) ? View.VISIBLE : View.GONE);
    BitmapDownloader.getInstance().get(visual, item.detailVisual, null, getHandler(), NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
  }

  @Override
  public void onClick(View view)
  {
    final MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
    // Pauses only while the player is ready, playback was asked for and the track is not
    // completed. Any other state, for instance a finished track, goes to the else branch and
    // plays.
    if (mediaPlayerManager.getMediaIsReady() == true && mediaPlayerManager.getPlayAsking() == true && mediaPlayerManager.getCompleted() == false)
    {
      mediaPlayerManager.pause();
      play.setText(R.string.product_play);
    }
    else
    {
      // The same url resumes, or starts again once completed; another one is prepared then played.
      mediaPlayerManager.setCompleted(false);
      mediaPlayerManager.initSong(getContext(), item.mp3, item.listname);
      // Tells onPause that this screen started the shared player and must reset it.
      audioStarted = true;
      play.setText(R.string.product_pause);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // A screen that never played leaves the shared player as it is when paused.
    if (audioStarted == true)
    {
      MediaPlayerManager.getInstance().resetMediaPlayer();
      audioStarted = false;
      // Resets the label so the button reads "play" again when the screen comes back.
      play.setText(R.string.product_play);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = (TextView) view.findViewById(R.id.fragmentTitle);
    visual = (ImageView) view.findViewById(R.id.productVisual);
    subtitle = (TextView) view.findViewById(R.id.productSubtitle);
    skinType = (TextView) view.findViewById(R.id.productSkinType);
    description = (TextView) view.findViewById(R.id.productDescription);
    whatIsThereToKnow = (TextView) view.findViewById(R.id.productWhatIsThereToKnow);
    howToSell = (TextView) view.findViewById(R.id.productHowToSell);
    play = (Button) view.findViewById(R.id.productPlay);
    // Only the play button is wired to this listener, which is why onClick does not check the view
    // id.
    play.setOnClickListener(this);
  }

  /**
   * The non-empty texts, one a line.
   */
  private static String join(String... texts)
  {
    // A newline is put before every appended text except the first, so the result has no leading
    // or trailing break.
    final StringBuilder builder = new StringBuilder();
    for (String text : texts)
    {
      if (TextUtils.isEmpty(text) == false)
      {
        builder.append(builder.length() > 0 ? "\n" : "").append(text);
      }
    }
    return builder.toString();
  }

}
