/*
 * Asks the quiz questions one at a time. onRetrieveBusinessObjects unpacks the quiz and its
 * question list, and onFulfillDisplayObjects shows the current question. Each answer click scores
 * the answer, moves questionIndex on and redraws. When the last question has been answered, one
 * local broadcast under MainActivity.ON_QUIZ_ANSWER_ACTION carries the winner flag, the quiz, the
 * good-answer count and the question count. questionIndex and goodAnswers together hold the
 * progress.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.MainActivity;
import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.bo.Quiz;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.List;

/**
 * Third quiz screen: the questions one at a time, each with four answers. After the last one the
 * count of good answers is sent to the activity, which validates the quiz.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_quiz_3)
public final class Quiz3Fragment
    extends NuxeAcademyFragment
    implements View.OnClickListener
{

  private static final String ARG_QUIZ = "quiz";

  private Quiz quiz;

  private List<Quiz.QuizContent.Question> questions;

  /**
   * Kept in the instance, so a re-created view goes on with the current question.
   */
  private int questionIndex;

  /**
   * Counts the clicks that hit the right answer. This class never resets it, just as it never
   * resets questionIndex.
   */
  private int goodAnswers;

  private TextView title;

  private TextView count;

  private TextView question;

  /**
   * answers[i] shows response i + 1 of the current question.
   */
  private final Button[] answers = new Button[4];

  public static Quiz3Fragment newInstance(Quiz quiz)
  {
    final Quiz3Fragment fragment = new Quiz3Fragment();
    final Bundle args = new Bundle();
    args.putSerializable(ARG_QUIZ, quiz);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();
    quiz = (Quiz) getArguments().getSerializable(ARG_QUIZ);
    // A quiz without questions gets an empty list. showQuestion then disables the buttons at once,
    // and onClick returns early, so no result is broadcast.
    questions = quiz.content.questions == null ? Collections.<Quiz.QuizContent.Question>emptyList() : quiz.content.questions;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(quiz.content.title);
    showQuestion();
  }

  @Override
  public void onClick(View view)
  {
    // No question is shown before the quiz is read, nor after the last answer.
    if (questions == null || questionIndex >= questions.size())
    {
      return;
    }
    // "good" is the 1-based index of the right answer.
    for (int index = 0; index < answers.length; index++)
    {
      // For example, good = 3 counts only a click on answers[2]. Any other button adds nothing.
      if (answers[index] == view && index + 1 == questions.get(questionIndex).good)
      {
        goodAnswers++;
      }
    }
    // The quiz moves on whether or not the answer was right.
    questionIndex++;
    showQuestion();
    // This is reached once only: after it, questionIndex equals the size and onClick returns
    // before scoring.
    if (questionIndex == questions.size())
    {
      final Intent intent = new Intent(MainActivity.ON_QUIZ_ANSWER_ACTION);
      // Winner only when every answer was right, for example 4 out of 4.
      intent.putExtra("isWinnerExtra", goodAnswers == questions.size());
      intent.putExtra("currentQuizExtra", quiz);
      intent.putExtra("goodAnswerExtra", goodAnswers);
      intent.putExtra("questionsSizeExtra", questions.size());
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
  }

  private void showQuestion()
  {
    if (questionIndex >= questions.size())
    {
      // Answered: the screen stays until the activity replaces it with the result.
      for (Button answer : answers)
      {
        answer.setEnabled(false);
      }
      return;
    }
    final Quiz.QuizContent.Question current = questions.get(questionIndex);
    // The position is 1-based. The second of five questions passes 2 and 5 to the format string.
    count.setText(getString(R.string.quiz_question_count, questionIndex + 1, questions.size()));
    question.setText(current.question);
    final String[] responses = { current.response1, current.response2, current.response3, current.response4 };
    for (int index = 0; index < answers.length; index++)
    {
      answers[index].setText(responses[index]);
      // An empty response hides its button, so a question with three answers shows three buttons.
      answers[index].setVisibility(TextUtils.isEmpty(responses[index]) ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View view)
  {
    title = (TextView) view.findViewById(R.id.fragmentTitle);
    count = (TextView) view.findViewById(R.id.quizQuestionCount);
    question = (TextView) view.findViewById(R.id.quizQuestion);
    answers[0] = (Button) view.findViewById(R.id.quizAnswer1);
    answers[1] = (Button) view.findViewById(R.id.quizAnswer2);
    answers[2] = (Button) view.findViewById(R.id.quizAnswer3);
    answers[3] = (Button) view.findViewById(R.id.quizAnswer4);
    for (Button answer : answers)
    {
      answer.setOnClickListener(this);
    }
  }

}
