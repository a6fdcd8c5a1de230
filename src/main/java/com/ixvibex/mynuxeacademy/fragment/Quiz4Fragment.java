/*
 * Last quiz screen. It shows the result title and the server's text from the arguments, plus the
 * score formatted from the good-answer and question counts. The fill-account button is shown only
 * to a winner. Each way out ends in a local broadcast: fill-account sends
 * ON_QUIZ_FILL_ACCOUNT_ACTION, while the finish button and the back key both send
 * ON_QUIZ_FINISH_ACTION.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Last quiz screen: the text the server chose for the result and the score. A winner may complete
 * the account so that the prize can be sent.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_quiz_4)
public final class Quiz4Fragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private static final String ARG_TITLE = "title";

  private static final String ARG_CONTENT = "content";

  private static final String ARG_IS_WINNER = "isWinner";

  private static final String ARG_GOOD_ANSWER = "goodAnswer";

  private static final String ARG_TOTAL_QUESTION = "totalQuestion";

  private TextView title;

  private TextView result;

  private TextView score;

  private View fillAccount;

  public static Quiz4Fragment newInstance(String title, String content, boolean isWinner, int goodAnswer, int totalQuestion)
  {
    final Quiz4Fragment fragment = new Quiz4Fragment();
    final Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_CONTENT, content);
    args.putBoolean(ARG_IS_WINNER, isWinner);
    args.putInt(ARG_GOOD_ANSWER, goodAnswer);
    args.putInt(ARG_TOTAL_QUESTION, totalQuestion);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    final Bundle args = getArguments();
    title.setText(args.getString(ARG_TITLE));
    result.setText(args.getString(ARG_CONTENT));
    // For example, 3 good answers out of 5 questions pass 3 and 5 to the quiz_score format.
    score.setText(getString(R.string.quiz_score, args.getInt(ARG_GOOD_ANSWER), args.getInt(ARG_TOTAL_QUESTION)));
    // Only the winner flag passed to newInstance decides whether the account can be completed from
    // here.
    fillAccount.setVisibility(args.getBoolean(ARG_IS_WINNER) ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onClick(View view)
  {
    // Both buttons share this listener. Any view other than quizFillAccount, that is quizFinish,
    // sends the finish action.
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(view.getId() == R.id.quizFillAccount
        ? MainActivity.ON_QUIZ_FILL_ACCOUNT_ACTION : MainActivity.ON_QUIZ_FINISH_ACTION));
  }

  /**
   * Back leaves the quiz the way the finish button does.
   */
  @Override
  public boolean onBackPressed()
  {
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(MainActivity.ON_QUIZ_FINISH_ACTION));
    // Returning true tells NuxeAcademyActivity.onBackPressed that the press is handled, so the
    // default back navigation does not run as well.
    return true;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = (TextView) view.findViewById(R.id.fragmentTitle);
    result = (TextView) view.findViewById(R.id.quizResult);
    score = (TextView) view.findViewById(R.id.quizScore);
    fillAccount = view.findViewById(R.id.quizFillAccount);
    fillAccount.setOnClickListener(this);
    view.findViewById(R.id.quizFinish).setOnClickListener(this);
  }

}
