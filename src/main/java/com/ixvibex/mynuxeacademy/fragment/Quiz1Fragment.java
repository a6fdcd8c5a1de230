package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.NuxeAcademyApplication;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Quiz;
import com.ixvibex.mynuxeacademy.tools.Tools;
import com.talvovel.droid4me.download.BitmapDownloader;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * First quiz screen: the quiz title and picture, and a button to take part.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_quiz_1)
public final class Quiz1Fragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private static final String ARG_QUIZ = "quiz";

  private TextView title;

  private ImageView image;

  private TextView text;

  private Button participate;

  /**
   * @param quiz the current quiz, null when it could not be retrieved
   */
  public static Quiz1Fragment newInstance(Quiz quiz)
  {
    final Quiz1Fragment fragment = new Quiz1Fragment();
    final Bundle args = new Bundle();
    args.putSerializable(ARG_QUIZ, quiz);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    final Quiz quiz = (Quiz) getArguments().getSerializable(ARG_QUIZ);
    // The quiz is null when getQuiz failed, and its content is null when the server sent an error
    // instead: there is then nothing to take part in.
    if (quiz == null || quiz.content == null)
    {
      title.setText(R.string.quiz);
      text.setText(R.string.quiz_unavailable);
      participate.setVisibility(View.GONE);
      return;
    }
    title.setText(Tools.isValidValue(quiz.content.title) ? quiz.content.title : getString(R.string.quiz));
    if (Tools.isValidValue(quiz.content.buttonOk))
    {
      participate.setText(quiz.content.buttonOk);
    }
    BitmapDownloader.getInstance().get(image, quiz.content.image, null, getHandler(), NuxeAcademyApplication.CACHE_IMAGE_INSTRUCTIONS);
  }

  @Override
  public void onClick(View view)
  {
    final Intent intent = new Intent(MainActivity.ON_QUIZ_PARTICIPATE_ACTION);
    intent.putExtra("businessObject", getArguments().getSerializable(ARG_QUIZ));
    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = (TextView) view.findViewById(R.id.fragmentTitle);
    image = (ImageView) view.findViewById(R.id.quizImage);
    text = (TextView) view.findViewById(R.id.quizText);
    participate = (Button) view.findViewById(R.id.quizParticipate);
    participate.setOnClickListener(this);
  }

}
