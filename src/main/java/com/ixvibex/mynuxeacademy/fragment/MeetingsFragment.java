/*
 * Shows the current user's meetings in a recycler list. onRetrieveBusinessObjects runs off the UI
 * thread and loads the meetings and the user through the services singleton, using the id,
 * language and token kept in preferences. onFulfillDisplayObjects then wraps each meeting together
 * with the trainer names taken from the user and puts the wrappers into a fresh adapter. When the
 * meetings or the user are missing, or the list is empty, the error view is shown instead.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.MeetingListItem;
import com.ixvibex.mynuxeacademy.bo.MeetingsData;
import com.ixvibex.mynuxeacademy.bo.User;
import com.ixvibex.mynuxeacademy.wrapper.MeetingListItemWrapper;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ws.WebServiceClient;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_meetings)
public final class MeetingsFragment
    extends NuxeAcademyFragment
{

  /**
   * Filled by onFulfillDisplayObjects; it starts empty because onRetrieveDisplayObjectsCustom
   * creates a new list for each inflated view.
   */
  private List<MeetingListItemWrapper.MeetingItemWrapper> wrappers;

  private List<MeetingsData.Meeting> meetings;

  private User user;

  private RecyclerView recyclerView;

  private LinearLayout errorView;

  private TextView title;

  private SmartRecyclerAdapter smartRecyclerAdapter;

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(R.string.meetings_title);
    if (meetings != null && user != null)
    {
      for (MeetingsData.Meeting meeting : meetings)
      {
        // The trainer's first name and name come from the user for every item, not from the
        // meeting, so all rows show the same trainer.
        wrappers.add(new MeetingListItemWrapper.MeetingItemWrapper(new MeetingListItem(user.trainerFirstName, user.trainerName, meeting)));
      }
      // The error view is shown for an empty list, for a null one and for a null user.
      if (!wrappers.isEmpty()) {
        // The adapter and layout manager are attached only when at least one meeting was wrapped.
        smartRecyclerAdapter = new SmartRecyclerAdapter(getContext(), true);
        smartRecyclerAdapter.setWrappers(wrappers);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(smartRecyclerAdapter);
      } else {
        errorView.setVisibility(View.VISIBLE);
      }
    } else {
      errorView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Runs the base class check before any network call, so anything that check throws stops the
    // retrieval here.
    super.onRetrieveBusinessObjects();
    String userId = getPreferences().getString("id", null);
    String language = getPreferences().getString("language", null);
    try
    {
      meetings = NuxeAcademyServices.getInstance().getMeetings(userId, language);
      // Runs only if getMeetings returned; the list is shown only when both were retrieved.
      user = NuxeAcademyServices.getInstance().getUser(true, false, getPreferences().getString("language", null), getPreferences().getString("id", null), getPreferences().getString("token", null));
    }
    catch (Values.CacheException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot retrieve the meetings", e);
      }
      // Both failure types are logged and passed to the aggregate's exception handler rather than
      // rethrown, so meetings and user keep their earlier values (null on first load) and the
      // display step shows the error view.
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, e);
    } catch (WebServiceClient.CallException e) {
      if (log.isWarnEnabled())
        log.warn("Cannot retrieve the meetings", e);
      getAggregate().getExceptionHandler().reportIssueIfNecessary(true, e);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View layoutView)
  {
    // A new list per inflation keeps wrappers from a previous view out of this one.
    wrappers = new ArrayList<MeetingListItemWrapper.MeetingItemWrapper>();
    title = (TextView) layoutView.findViewById(R.id.fragmentTitle);
    recyclerView = (RecyclerView) layoutView.findViewById(R.id.recyclerView);
    errorView = (LinearLayout) layoutView.findViewById(R.id.errorView);
  }
}
