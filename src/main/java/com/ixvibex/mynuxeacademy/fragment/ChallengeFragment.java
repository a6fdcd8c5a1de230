/*
 * Fetches the challenges and the user's rank from the web service using the stored language,
 * region and id preferences. Each challenge is wrapped for the SmartRecyclerAdapter.
 * onFulfillDisplayObjects hands the wrappers to the list and toggles an empty-state text. The
 * bottom bar uses the loaded rank: it broadcasts a request for RankingFragment only when the user
 * has points, and otherwise shows an alert.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Challenge;
import com.ixvibex.mynuxeacademy.bo.Rank;
import com.ixvibex.mynuxeacademy.wrapper.ChallengeWrappers;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment implementation which queries a Web Service to retrieve the challenges which are then displayed within a
 * {@link RecyclerView}.
 *
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_challenge)
public final class ChallengeFragment extends DisplayingVersionFragment implements View.OnClickListener
{
  /**
   * Rebuilt on every retrieval. It is cleared only after both web calls succeed, so a failed call
   * leaves the previous entries in place.
   */
  private final List<SmartRecyclerViewWrapper<Challenge.Data>> wrappers = new ArrayList<SmartRecyclerViewWrapper<Challenge.Data>>();

  private SmartRecyclerAdapter adapter;

  private Challenge challenge;

  private Rank rank;

  private TextView emptyView;

  private RelativeLayout bottomBar;

  private RecyclerView recyclerView;

  private TextView mTitle;

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    try
    {
      // Both calls share one try block. A failure in either, or a null dataList, becomes a
      // BusinessObjectUnavailableException.
      challenge = NuxeAcademyServices.getInstance().getChallenges(getPreferences().getString("language", null),
          getPreferences().getString("region", null), getPreferences().getString("id", null), null);
      rank = NuxeAcademyServices.getInstance().getRanks(getPreferences().getString("language", null),
          getPreferences().getString("region", null), getPreferences().getString("id", null), null);

      wrappers.clear();
      for (Challenge.Data challengeData : challenge.dataList)
      {
        wrappers.add(new ChallengeWrappers.ChallengeDataWrapper(challengeData));
      }
    } catch (Exception exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Error during the call of Challenge");
      }
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    mTitle.setText(getString(R.string.menu_title_challenge));
    // The wrappers are handed to the adapter again on every fulfil, so a refresh shows the rebuilt
    // list.
    adapter.setWrappers(wrappers);
    recyclerView.setAdapter(adapter);
    // The empty-state text shows only when the service returned no challenges.
    if (wrappers.size() > 0)
    {
      emptyView.setVisibility(View.GONE);
    } else
    {
      emptyView.setVisibility(View.VISIBLE);
    }
    bottomBar.setOnClickListener(this);
  }

  @Override
  public void onClick(View view)
  {

    if (view == bottomBar)
    {
      // Ranking opens only for a positive point total. Zero or less shows an alert whose OK button
      // just dismisses it.
      if (rank.data.userPoints > 0)
      {
        onFragmentSelected(RankingFragment.class);
      } else
      {
        android.support.v7.app.AlertDialog.Builder myAlertBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
        myAlertBuilder.setMessage(R.string.ranking_none);
        myAlertBuilder.setPositiveButton(android.R.string.ok, null);
        myAlertBuilder.show();
      }
    }
  }

  /**
   * This method instantiates and associates some instance variables to their underlying Android {@link View}.
   */
  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    mTitle = (TextView) rootView.findViewById(R.id.fragmentTitle);
    emptyView = (TextView) rootView.findViewById(R.id.emptyView);
    bottomBar = (RelativeLayout) rootView.findViewById(R.id.bottomBar);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerChallenge);
    // Lays items out in a single vertical list.
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    // Created once per view here and filled later in onFulfillDisplayObjects.
    adapter = new SmartRecyclerAdapter(getContext());

  }

  private void onFragmentSelected(Class<? extends Fragment> fragment)
  {
    // Local broadcast with the target fragment class and no arguments; the registered receiver
    // performs the navigation.
    final Intent customIntent = new Intent("onFragmentSelectedAction");
    customIntent.putExtra("extras_fragment", fragment);
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(customIntent);
  }
}
