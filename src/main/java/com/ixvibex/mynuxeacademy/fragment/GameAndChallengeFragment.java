/*
 * Builds a four-row menu of game, challenge, news of the moment and quiz in a RecyclerView.
 * onRetrieveBusinessObjects fetches the quiz when there is connectivity and maps the server's
 * answer to a PlayListItem.Type, which onFulfillDisplayObjects uses for the quiz row. The fragment
 * also listens for the local CLICKED_ON_QUIZ_ACTION broadcast and relays the fetched quiz in a
 * "launchQuizAction" broadcast under the "businessObject" extra. wrappers is created in
 * onRetrieveDisplayObjectsCustom and filled in onFulfillDisplayObjects, so the latter relies on
 * the former having run.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.PlayListItem;
import com.ixvibex.mynuxeacademy.bo.Quiz;
import com.ixvibex.mynuxeacademy.wrapper.PlayListItemWrappers;
import com.ixvibex.mynuxeacademy.ws.NuxeAcademyServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.ws.WebServiceClient;
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_game_and_challenge)
public final class GameAndChallengeFragment
		extends NuxeAcademyFragment
		implements AppPublics.BroadcastListenerProvider
{

	public final static String CLICKED_ON_QUIZ_ACTION = "clickedOnQuizAction";

	/**
	 * Null until a quiz call succeeds, and relayed as it is, so the launch broadcast can carry
	 * null after no connectivity or a failed call.
	 */
	private Quiz quiz;

	/**
	 * Row type chosen in getQuiz: Quiz, QuizNotAvailable or QuizAlreadyPlayed.
	 */
	private PlayListItem.Type quizzAvailability;

	private SmartRecyclerAdapter smartRecyclerAdapter;

	private List<PlayListItemWrappers.PlayItemWrapper> wrappers;

	private RecyclerView recyclerView;

	private TextView title;

	@Override
	public AppPublics.BroadcastListener getBroadcastListener()
	{
		return new AppPublics.BroadcastListener()
		{
			@Override
			public IntentFilter getIntentFilter()
			{
				final IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(CLICKED_ON_QUIZ_ACTION);
				return intentFilter;
			}

			@Override
			public void onReceive(Intent intent)
			{
				// The filter already limits deliveries to this action; the check keeps any other
				// action from triggering a launch.
				if (CLICKED_ON_QUIZ_ACTION.equals(intent.getAction()))
				{
					if (log.isDebugEnabled())
					{
						log.debug("clicked on quiz");
					}
					final Intent broadcastIntent = new Intent("launchQuizAction");
					broadcastIntent.putExtra("businessObject", quiz);
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
				}
			}
		};
	}

	@Override
	public void onRetrieveBusinessObjects()
			throws LifeCycle.BusinessObjectUnavailableException
	{
		super.onRetrieveBusinessObjects();
		getQuiz();
	}

	@Override
	public void onFulfillDisplayObjects()
	{
		title.setText(R.string.menu_title_play);
		// Rows appear in the order they are added. Each call appends four rows to the list created
		// in onRetrieveDisplayObjectsCustom.
		wrappers.add(new PlayListItemWrappers.PlayItemWrapper(new PlayListItem(getString(R.string.game_challenge_game_button), null, R.drawable.ic_games,
				PlayFragment.class, PlayListItem.Type.Default)));
		wrappers.add(new PlayListItemWrappers.PlayItemWrapper(new PlayListItem(getString(R.string.game_challenge_challenge_button), null, R.drawable.ic_challenges,
				ChallengeFragment.class, PlayListItem.Type.Default)));
		wrappers.add(new PlayListItemWrappers.PlayItemWrapper(new PlayListItem(getString(R.string.new_of_the_moment), null, R.drawable.ic_now,
				NewsOfTheMomentFragment.class, PlayListItem.Type.Default)));
		// The subtitle is always the already-done text; only the type passed last varies with the
		// quiz state.
		wrappers.add(new PlayListItemWrappers.PlayItemWrapper(new PlayListItem(getString(R.string.quiz), getString(R.string.quiz_already_done_subtitle),
				R.drawable.ic_quiz, ChallengeFragment.class, quizzAvailability)));

		smartRecyclerAdapter = new SmartRecyclerAdapter(getContext(), true);
		smartRecyclerAdapter.setWrappers(wrappers);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(smartRecyclerAdapter);
	}

	@Override
	protected void onRetrieveDisplayObjectsCustom(View view)
	{
		wrappers = new ArrayList<>();
		title = (TextView) view.findViewById(R.id.fragmentTitle);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
	}

	private void getQuiz()
	{
		// With no connectivity, no call is made and the quiz is marked not available.
		if (getAggregate().getConnectivityListener().hasConnectivity() == true)
		{
			try
			{
				quiz = NuxeAcademyServices.getInstance()
						.getQuiz(getPreferences().getString("language", null),
								getPreferences().getString("id", null),
								getPreferences().getString("region", null));
				// Assumed available unless error matches one of the two known messages. Any other
				// error text keeps Type.Quiz; for example, "No quiz available" gives
				// QuizNotAvailable.
				quizzAvailability = PlayListItem.Type.Quiz;

				if (quiz.error != null)
				{
					if ("No quiz available".equals(quiz.error) == true)
					{
						quizzAvailability = PlayListItem.Type.QuizNotAvailable;
					}
					else if ("Player has already played".equals(quiz.error) == true)
					{
						quizzAvailability = PlayListItem.Type.QuizAlreadyPlayed;
					}
				}
			}
			catch (WebServiceClient.CallException exception)
			{
				// Only CallException is caught here; any other exception from the call propagates
				// out of onRetrieveBusinessObjects.
				if (log.isWarnEnabled())
				{
					log.warn("Cannot retrieve the quiz " + exception);
				}
				// The failure is reported, not rethrown, so the menu still displays, without the quiz entry.
				quizzAvailability = PlayListItem.Type.QuizNotAvailable;
				getAggregate().getExceptionHandler().reportIssueIfNecessary(true, exception);
			}
		}
		else
		{
			quizzAvailability = PlayListItem.Type.QuizNotAvailable;
		}
	}

}
