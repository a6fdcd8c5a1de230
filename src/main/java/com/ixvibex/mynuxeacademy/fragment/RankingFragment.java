/*
 * Fetches the user's ranking, shows one recycler row per ranking entry, and fills a star image in
 * proportion to the user's points. onRetrieveDisplayObjectsCustom creates the views, layout
 * manager and adapter, and onRetrieveBusinessObjects loads the rank and builds the wrappers.
 * onFulfillDisplayObjects uses both, so it relies on those two having run first.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.graphics.drawable.ClipDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Rank;
import com.ixvibex.mynuxeacademy.wrapper.RankWrappers;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(
  layoutIdentifier = R.layout.fragment_ranking)
public class RankingFragment
    extends NuxeAcademyFragment
{

  private final List<SmartRecyclerViewWrapper<Rank.Data.Ranking>> wrappers = new ArrayList<>();

  private TextView title;

  private RecyclerView recyclerView;

  private SmartRecyclerAdapter adapter;

  private Rank rank;

  private ImageView imageStars;

  private ClipDrawable maskDrawable;

  private TextView rankingText;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // Catching every exception also covers a null rank or null nested data, and turns each failure
    // into a BusinessObjectUnavailableException for the lifecycle.
    try
    {
      rank = NuxeAcademyServices.getInstance().getRanks(getPreferences().getString("language", null), getPreferences().getString("region", null),
          getPreferences().getString("id", null), null);

      // Cleared so that a repeated retrieval does not duplicate the rows.
      wrappers.clear();
      for(Rank.Data.Ranking ranking : rank.data.rankingList){
        wrappers.add(new RankWrappers.RankDataWrapper(ranking));
      }
    }
    catch (Exception exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Error during the call of rank");
      }
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(getString(R.string.menu_title_ranking));
    adapter.setWrappers(wrappers);
    recyclerView.setAdapter(adapter);
    maskDrawable.setLevel(10000);
    // A ClipDrawable level runs from 0 to 10000, and 10000 shows the whole image. For a ratio of
    // 0.5 the level is 10000 - 3200 = 6800, and for a ratio of 1 it is 3600, so the stars never
    // drop below 36 percent.
    maskDrawable.setLevel((int) (10000.0F - rank.data.userPointsVsMax * 6400.0F));
    // The "-_" and "_-" markers in the formatted string become bold tags before HTML parsing, so
    // "-_42_-" renders 42 in bold.
    rankingText.setText(Html.fromHtml(String.format(getString(R.string.ranking_text), rank.data.userPoints).replace("-_", "<b>").replace("_-", "</b>")));

  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    title = (TextView) rootView.findViewById(R.id.fragmentTitle);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    adapter = new SmartRecyclerAdapter(getContext());
    imageStars = (ImageView)rootView.findViewById(R.id.imageStars);
    // The star image's drawable must be a ClipDrawable, or this cast throws ClassCastException.
    maskDrawable = (ClipDrawable)imageStars.getDrawable();
    rankingText = (TextView) rootView.findViewById(R.id.rankingText);
  }
}
