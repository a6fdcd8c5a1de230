/*
 * Runs a true/false quiz: it loads a list of questions and their expected answers, shows one
 * question at a time, and turns each button tap into a right-or-wrong mark. After the last
 * question it works out a percentage, stores it through DataManager, and switches from the game
 * panel to a result list through chained animations. The fields set in onCreate or
 * onRetrieveBusinessObjects are kept in the saved state so a recreated fragment continues at the
 * same question. The view fields are set in onRetrieveDisplayObjectsCustom and must be set before
 * onFulfillDisplayObjects and the click handler use them.
 */
package com.ixvibex.mynuxeacademy.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvibex.mynuxeacademy.R;
import com.ixvibex.mynuxeacademy.tools.DataManager;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The listener for both answer buttons is the fragment itself; onClick tells them apart by view
 * id.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_reve_de_miel_1)
public final class ReveDeMiel1Fragment
    extends HiddenGameWhileTutoFragment
    implements View.OnClickListener
{

  /**
   * The three KEY_ constants are used both when saving state and when restoring it in onCreate, so
   * the keys always match.
   */
  private static final String KEY_GAME_SCORE = "score";

  private static final String KEY_GAME_RESPONSE = "response";

  private static final String KEY_GAME_QUESTION = "question";

  private int themeId;

  private int indexGame;

  private int gameId;

  private ArrayList<String> questions;

  /**
   * Expected answer for each question, by index; may stay null when the game data has no
   * "responses" entry.
   */
  private boolean[] responses;

  /**
   * Per question, true when the player's tap matched the expected answer; sized to the question
   * count, so it starts all false.
   */
  private boolean[] score;

  /**
   * Index of the question on screen; equal to the question count once every question is answered.
   */
  private int currentItem = 0;

  private RelativeLayout gameContainer;

  private LinearLayout resultContainer;

  private ListView resultListView;

  private TextView subject;

  private ImageButton btnTrue;

  private ImageButton btnFalse;

  /**
   * Set when state was restored, so onRetrieveBusinessObjects does not reload the game and lose
   * progress.
   */
  private boolean alreadyInit = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The theme and game index are fixed here and decide which game data DataManager loads and
    // where the score goes.
    themeId = 11;
    indexGame = 0;

    if (savedInstanceState != null)
    {
      alreadyInit = true;
      gameId = savedInstanceState.getInt("gameId");
      questions = savedInstanceState.getStringArrayList(KEY_GAME_QUESTION);
      responses = savedInstanceState.getBooleanArray(KEY_GAME_RESPONSE);
      score = savedInstanceState.getBooleanArray(KEY_GAME_SCORE);
      currentItem = savedInstanceState.getInt("currentItem");
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    super.onRetrieveBusinessObjects();

    // On a restored fragment this block is skipped, because onCreate already refilled the
    // questions, answers, score and position.
    if (!alreadyInit)
    {
      final JSONObject dataForGame = DataManager.getInstance().loadDataForGame(themeId, indexGame);

      gameId = dataForGame.optInt("id");
      questions = new ArrayList<String>();

      if (dataForGame.has("questions"))
      {
        final JSONArray jsonQuestions = dataForGame.optJSONArray("questions");
        for (int i = 0; i < jsonQuestions.length(); i++)
        {
          questions.add(jsonQuestions.optString(i));
        }
      }

      if (dataForGame.has("responses"))
      {
        final JSONArray jsonResponse = dataForGame.optJSONArray("responses");
        // This array is sized from the answers list, separately from the question count; a missing
        // entry reads as false.
        responses = new boolean[jsonResponse.length()];
        for (int i = 0; i < jsonResponse.length(); i++)
        {
          responses[i] = jsonResponse.optBoolean(i, false);
        }
      }
      // Made after the questions are read so there is exactly one mark per question, even when no
      // questions were found (length 0).
      score = new boolean[questions.size()];
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Needs the buttons found by onRetrieveDisplayObjectsCustom, which therefore has to run first.
    btnTrue.setOnClickListener(this);
    btnFalse.setOnClickListener(this);

    // A game restored after its last answer has no question left to show.
    if (currentItem < questions.size())
    {
      subject.setText(questions.get(currentItem));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // Every field the game needs to resume goes into the bundle; the views are found again after
    // recreation.
    outState.putInt("gameId", gameId);
    outState.putStringArrayList(KEY_GAME_QUESTION, questions);
    outState.putBooleanArray(KEY_GAME_RESPONSE, responses);
    outState.putBooleanArray(KEY_GAME_SCORE, score);
    outState.putInt("currentItem", currentItem);
  }

  @Override
  public void onClick(View v)
  {
    if (log.isDebugEnabled())
    {
      log.debug("question=" + questions.size() + " item=" + currentItem);
    }
    // Ignores taps once all questions are answered, including taps that arrive while the result
    // animation runs.
    if (currentItem >= questions.size())
    {
      return;
    }

    // Both buttons stay off until the next question's entry animation ends, so a fast double tap
    // can't score one question twice; after the last question they stay off.
    btnTrue.setEnabled(false);
    btnFalse.setEnabled(false);

    switch (v.getId())
    {
      case R.id.g2Btntrue:
        // Tapping true is right exactly when the expected answer is true, so the mark equals that
        // answer; e.g. expected false gives false.
        score[currentItem] = responses[currentItem];
        nextQuiz();
        break;
      case R.id.g2BtnFalse:
        // Tapping false is right exactly when the expected answer is false, hence the negation.
        score[currentItem] = !responses[currentItem];
        nextQuiz();
        break;
    }

    // The bounce plays on whichever view was tapped, after scoring.
    bounceButton(v);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    gameContainer = ((RelativeLayout) rootView.findViewById(R.id.g2GameContainer));
    resultContainer = ((LinearLayout) rootView.findViewById(R.id.g2ResultContainer));
    resultListView = ((ListView) rootView.findViewById(R.id.g2ResultListView));
    subject = ((TextView) rootView.findViewById(R.id.g2Subject));
    btnTrue = ((ImageButton) rootView.findViewById(R.id.g2Btntrue));
    btnFalse = ((ImageButton) rootView.findViewById(R.id.g2BtnFalse));
  }

  @Override
  protected View getGameContainer()
  {
    return gameContainer;
  }

  /**
   * Plays the hover animation, then on its end the hover_back animation, each shortened to 150 ms,
   * giving a 300 ms press bounce.
   */
  private void bounceButton(final View button)
  {
    Animation hoverUp = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    hoverUp.setDuration(150);
    hoverUp.cancel();
    hoverUp.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        Animation hoverBack = AnimationUtils.loadAnimation(getContext(), R.anim.hover_back);
        hoverBack.setDuration(150);
        hoverBack.cancel();
        // Clears the finished first animation before starting the second on the same view.
        button.clearAnimation();
        button.startAnimation(hoverBack);
      }
    });
    button.clearAnimation();
    button.startAnimation(hoverUp);
  }

  /**
   * Animates the question text in; currentItem must already point at the new question, which
   * nextQuiz does.
   */
  private void showQuestion()
  {
    Animation quizIn = AnimationUtils.loadAnimation(getContext(), R.anim.quizz_in);
    quizIn.cancel();
    quizIn.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        // The text changes when the animation starts, not before, so the old question isn't seen
        // with the entry effect.
        subject.setText(questions.get(currentItem));
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Re-enables answering only after the new question is fully shown.
        btnTrue.setEnabled(true);
        btnFalse.setEnabled(true);
      }
    });

    subject.clearAnimation();
    subject.startAnimation(quizIn);
  }

  /**
   * Counts correct marks to get a percentage, saves it, fills the result list, then swaps the game
   * panel for the result panel.
   */
  private void showResults()
  {
    float correct = 0;
    for (int i = 0; i < score.length; i++)
    {
      if (score[i])
      {
        correct++;
      }
    }
    // Float division keeps fractions: 3 correct out of 4 gives 0.75 * 100 = 75; the int cast later
    // truncates, so 2 of 3 (66.66) is stored as 66. score is never empty here, because this is
    // reached only after at least one answered question.
    float result = (correct / (float) score.length) * 100;

    DataManager.getInstance().setScoreForGame(themeId, gameId, (int) result, getPreferences());

    final ResultAdapter resultAdapter = new ResultAdapter((int) result);
    resultListView.setAdapter(resultAdapter);

    Animation splashOut = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    // The game panel stays visible for 500 ms before it fades out, so the last tap's bounce can be
    // seen.
    splashOut.setStartOffset(500);
    splashOut.cancel();
    splashOut.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        // The game panel is removed only after its exit animation, then the result panel is
        // animated in.
        gameContainer.setVisibility(View.GONE);

        Animation splashIn = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
        splashIn.cancel();
        splashIn.setAnimationListener(new SimpleAnimationListener()
        {
          @Override
          public void onAnimationStart(Animation animation)
          {
            resultContainer.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            // Moves to the next game only when no end-of-theme alert was shown; otherwise the flow
            // stops here.
            boolean alertDisplaid = DataManager.getInstance().showFinishedThemeAlert(themeId);
            if (!alertDisplaid)
            {
              GamesFragment.nextGame();
            }
          }
        });

        resultContainer.clearAnimation();
        resultContainer.startAnimation(splashIn);
      }
    });

    gameContainer.clearAnimation();
    gameContainer.startAnimation(splashOut);
  }

  /**
   * Advances past the answered question and shows either the next one or the results when none are
   * left.
   */
  private void nextQuiz()
  {
    currentItem++;
    if (currentItem < questions.size())
    {
      showQuestion();
    }
    else
    {
      showResults();
    }
  }

  /**
   * Lists one row per question, showing its text, the expected answer and whether the player got
   * it right, plus one final row with the percentage.
   */
  private class ResultAdapter extends BaseAdapter
  {

    private int result;

    public ResultAdapter(int result)
    {
      this.result = result;
    }

    @Override
    public int getCount()
    {
      // The extra position past the last question is the overall result row.
      return score.length + 1;
    }

    @Override
    public Object getItem(int position)
    {
      // Positions beyond the questions return null, which getView uses to recognise the result
      // row; the other positions return a boxed Boolean, never null.
      if (position >= score.length)
      {
        return null;
      }
      return score[position];
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // The extra last row holds the overall result
      if (getItem(position) == null)
      {
        // Both row kinds share one recycling pool, so a recycled view is reused only when its tag
        // has the holder of the right kind; otherwise a new row is inflated.
        if (convertView == null || !(convertView.getTag() instanceof ResultViewHolder))
        {
          convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_result, parent, false);

          ResultViewHolder viewHolder = new ResultViewHolder();
          viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);

          setCustomFont(viewHolder.textView, R.font.pala);

          convertView.setTag(viewHolder);
        }

        ResultViewHolder viewHolder = (ResultViewHolder) convertView.getTag();
        // Fills the game_result format string with the truncated percentage given to the
        // constructor.
        viewHolder.textView.setText(String.format(getString(R.string.game_result), result));

        return convertView;
      }

      if (convertView == null || !(convertView.getTag() instanceof ResponseViewHolder))
      {
        convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_response, parent, false);

        ResponseViewHolder viewHolder = new ResponseViewHolder();
        viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewQuestion);
        viewHolder.imageViewMyResponse = (ImageView) convertView.findViewById(R.id.imageViewMyResponse);
        viewHolder.imageViewResponse = (ImageView) convertView.findViewById(R.id.imageViewResponse);

        setCustomFont(viewHolder.textViewTitle, R.font.pala);

        convertView.setTag(viewHolder);
      }

      ResponseViewHolder viewHolder = (ResponseViewHolder) convertView.getTag();
      viewHolder.textViewTitle.setText(questions.get(position));

      // The expected-answer icon is tinted white on a green or red background chosen by the
      // expected answer.
      viewHolder.imageViewResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));
      if (responses[position])
      {
        viewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_true_small);
        viewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_true);
      }
      else
      {
        viewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_false_small);
        viewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_false);
      }

      if (score[position])
      {
        viewHolder.imageViewMyResponse.setImageResource(R.drawable.game_smiley_good);
      }
      else
      {
        viewHolder.imageViewMyResponse.setImageResource(R.drawable.game_smiley_bad);
      }

      // Question rows alternate backgrounds, even positions dimmed; the result row is not part of
      // this pattern.
      if (position % 2 == 0)
      {
        convertView.setBackgroundResource(R.color.game_white_dim);
      }
      else
      {
        convertView.setBackgroundResource(android.R.color.transparent);
      }

      return convertView;
    }
  }

  /**
   * Holds the result row's text view in the row's tag so it is looked up only once per inflated
   * row.
   */
  private static final class ResultViewHolder
  {

    public TextView textView;

  }

  /**
   * Holds the views of one question row, kept in the row's tag for reuse.
   */
  private static final class ResponseViewHolder
  {

    public TextView textViewTitle;

    public ImageView imageViewMyResponse;

    public ImageView imageViewResponse;

  }

}
