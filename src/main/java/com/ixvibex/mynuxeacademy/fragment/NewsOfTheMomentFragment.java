/*
 * Shows a fixed news list holding a single card, built from string and drawable resources, with no
 * business objects to load. The title and recycler view are bound in
 * onRetrieveDisplayObjectsCustom, and onFulfillDisplayObjects adds the card and attaches a new
 * adapter. Tapping the card opens PdpIntroActivity.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.PdpIntroActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.NewsOfTheMomentItem;
import com.ixvibex.mynuxeacademy.wrapper.NewsOfTheMomentWrappers;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_news_of_the_moment)
public final class NewsOfTheMomentFragment
    extends NuxeAcademyFragment

{

  /**
   * Recreated in onRetrieveDisplayObjectsCustom, so each inflated view starts with an empty list
   * before the single card is added.
   */
  private List<NewsOfTheMomentWrappers.NewsOfTheMomentWrapper> wrappers;

  private RecyclerView recyclerView;

  private TextView title;

  private SmartRecyclerAdapter smartRecyclerAdapter;

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(R.string.menu_title_news_of_the_moment);

    // Title, description and image all come from resources; the listener passed in is what runs
    // when the card is tapped.
    wrappers.add(new NewsOfTheMomentWrappers.NewsOfTheMomentWrapper(new NewsOfTheMomentItem(getString(R.string.pdp_title), getString(R.string.pdp_description), R.drawable.img_pdp, new NewsOfTheMomentWrappers.OnNewsClickListener()
    {
      @Override
      public void onCLick()
      {
        // Starts the intro screen from this fragment's context without any extras.
        startActivity(new Intent(getContext(), PdpIntroActivity.class));
      }
    })));

    // The adapter is rebuilt on each call and given the current wrappers list.
    smartRecyclerAdapter = new SmartRecyclerAdapter(getContext(), true);
    smartRecyclerAdapter.setWrappers(wrappers);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(smartRecyclerAdapter);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View layoutView)
  {
    wrappers = new ArrayList<NewsOfTheMomentWrappers.NewsOfTheMomentWrapper>();
    title = (TextView) layoutView.findViewById(R.id.fragmentTitle);
    recyclerView = (RecyclerView) layoutView.findViewById(R.id.recyclerView);
  }
}
