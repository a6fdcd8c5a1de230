/*
 * Second step of the quiz: it shows the confirmation text of the quiz content and offers two
 * buttons. "Start" sends the quiz as a local broadcast under MainActivity.ON_QUIZ_START_ACTION,
 * and "later" behaves like the back key. The button labels come from the server only when it gives
 * a valid text; otherwise the layout's labels stay.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Quiz;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Second quiz screen: the confirmation text, a button that starts the questions and one that goes
 * back.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_quiz_2)
public final class Quiz2Fragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private static final String ARG_QUIZ = "quiz";

  private TextView title;

  private TextView confirmation;

  private Button start;

  private Button later;

  public static Quiz2Fragment newInstance(Quiz quiz)
  {
    final Quiz2Fragment fragment = new Quiz2Fragment();
    final Bundle args = new Bundle();
    args.putSerializable(ARG_QUIZ, quiz);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Quiz1Fragment only lets a quiz with a content through.
    final Quiz.QuizContent content = ((Quiz) getArguments().getSerializable(ARG_QUIZ)).content;
    // The title and the confirmation are set as they come, even if empty. Only the button labels
    // fall back to the layout.
    title.setText(content.title);
    confirmation.setText(content.confirmation);
    if (Tools.isValidValue(content.button1))
    {
      start.setText(content.button1);
    }
    if (Tools.isValidValue(content.button2))
    {
      later.setText(content.button2);
    }
  }

  @Override
  public void onClick(View view)
  {
    // One listener serves both buttons, told apart by view id. A click on any other view does
    // nothing.
    if (view.getId() == R.id.quizStart)
    {
      final Intent intent = new Intent(MainActivity.ON_QUIZ_START_ACTION);
      intent.putExtra("businessObject", getArguments().getSerializable(ARG_QUIZ));
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    else if (view.getId() == R.id.quizLater)
    {
      // Goes through the activity's own back handling, so "later" acts exactly as the system back
      // key would.
      getActivity().onBackPressed();
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = (TextView) view.findViewById(R.id.fragmentTitle);
    confirmation = (TextView) view.findViewById(R.id.quizConfirmation);
    start = (Button) view.findViewById(R.id.quizStart);
    later = (Button) view.findViewById(R.id.quizLater);
    start.setOnClickListener(this);
    later.setOnClickListener(this);
  }

}
