/*
 * Runs a true/false quiz. The questions and their expected answers come from DataManager's game
 * data, or from the saved state when the fragment is recreated. Each tap on the true or false
 * button records whether it matched the expected answer, then nextQuiz either animates the next
 * question in through showQuestion or, after the last answer, calls showResults. showResults
 * computes a percentage, stores it and swaps the game view for a result list. Both buttons are
 * disabled on each tap and re-enabled only when the next question has finished animating in, so
 * each question takes one answer.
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
 * A true/false quiz game, followed by a list of the answers and the score.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.fragment_selling_game_2)
public final class Selling2Fragment
    extends HiddenGameWhileTutoFragment
    implements View.OnClickListener
{

  /**
   * Bundle keys for the questions, expected answers and per-question outcomes; gameId and
   * currentItem are saved under literal keys instead.
   */
  private static final String KEY_GAME_RESPONSE = "response";

  private static final String KEY_GAME_QUESTION = "question";

  private static final String KEY_GAME_SCORE = "score";

  /**
   * Theme and game position passed to DataManager; onCreate sets them before the game data is
   * loaded, and they are reused when the score is stored.
   */
  private static int themeId;

  private static int indexGame;

  /**
   * Identifier read from the game data's "id" entry and passed along when the score is stored.
   */
  private int gameId;

  private ImageButton btnTrue;

  private ImageButton btnFalse;

  private ArrayList<String> questions;

  /**
   * Expected answer for each question, read from "responses"; an entry that is not a boolean reads
   * as false.
   */
  private boolean[] responses;

  /**
   * Outcome for each question, true when the player's pick matched the expected answer at the same
   * index.
   */
  private boolean[] score;

  /**
   * Index of the question on screen; it equals questions.size() once every question has been
   * answered.
   */
  private int currentItem = 0;

  private TextView subject;

  private RelativeLayout gameContainer;

  private ListView resultListView;

  private LinearLayout resultContainer;

  /**
   * Set when state was restored, so that onRetrieveBusinessObjects keeps the restored lists
   * instead of reloading the game data.
   */
  private boolean alreadyInit = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    themeId = 12;
    indexGame = 1;
    // Restoring currentItem together with the lists lets the quiz resume on the same question,
    // with earlier outcomes kept.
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
    if (alreadyInit == false)
    {
      // Reached only on a fresh start; after a restore, the lists already hold the game in
      // progress.
      JSONObject jsonGame = DataManager.getInstance().loadDataForGame(themeId, indexGame);
      gameId = jsonGame.optInt("id");
      questions = new ArrayList<String>();
      if (jsonGame.has("questions"))
      {
        JSONArray jsonQuestions = jsonGame.optJSONArray("questions");
        for (int i = 0; i < jsonQuestions.length(); i++)
        {
          questions.add(jsonQuestions.optString(i));
        }
      }
      if (jsonGame.has("responses"))
      {
        JSONArray jsonResponse = jsonGame.optJSONArray("responses");
        responses = new boolean[jsonResponse.length()];
        for (int i = 0; i < jsonResponse.length(); i++)
        {
          responses[i] = jsonResponse.optBoolean(i, false);
        }
      }
      // One outcome slot per question, so an answer can be recorded at every index from 0 to
      // questions.size() - 1.
      score = new boolean[questions.size()];
    }

  }

  @Override
  public void onFulfillDisplayObjects()
  {
    btnTrue.setOnClickListener(this);
    btnFalse.setOnClickListener(this);
    // Shows the question at currentItem; a game restored after its last answer has none left.
    if (currentItem < questions.size())
    {
      subject.setText(questions.get(currentItem));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("gameId", gameId);
    savedInstanceState.putStringArrayList(KEY_GAME_QUESTION, questions);
    savedInstanceState.putBooleanArray(KEY_GAME_RESPONSE, responses);
    savedInstanceState.putBooleanArray(KEY_GAME_SCORE, score);
    savedInstanceState.putInt("currentItem", currentItem);
  }

  @Override
  public void onClick(View view)
  {
    if (log.isDebugEnabled())
    {
      log.debug("question=" + questions.size() + " item=" + currentItem);
    }
    // Taps after the last question are ignored, for example in a restored game whose currentItem
    // already equals the question count.
    if (currentItem >= questions.size())
    {
      return;
    }

    // Disabling both buttons stops a second tap from recording twice during the animation.
    // showQuestion re-enables them when its animation ends, so after the last question they stay
    // disabled.
    btnTrue.setEnabled(false);
    btnFalse.setEnabled(false);

    switch (view.getId())
    {
      case R.id.g2Btntrue:
        // A true pick scores only when the expected answer is true; the false branch below scores
        // only when it is false.
        score[currentItem] = (responses[currentItem] == true) ? true : false;
        nextQuiz();
        break;
      case R.id.g2BtnFalse:
        score[currentItem] = (responses[currentItem] == true) ? false : true;
        nextQuiz();
        break;
    }
    // Bounces the tapped button on every answer, including the last one.
    bounceButton(view);
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom(View rootView)
  {
    gameContainer = (RelativeLayout) rootView.findViewById(R.id.g2GameContainer);
    resultContainer = (LinearLayout) rootView.findViewById(R.id.g2ResultContainer);
    resultListView = (ListView) rootView.findViewById(R.id.g2ResultListView);
    subject = (TextView) rootView.findViewById(R.id.g2Subject);
    btnTrue = (ImageButton) rootView.findViewById(R.id.g2Btntrue);
    btnFalse = (ImageButton) rootView.findViewById(R.id.g2BtnFalse);
  }

  @Override
  protected View getGameContainer()
  {
    return gameContainer;
  }

  private void bounceButton(final View button)
  {
    // Plays hover for 150 ms, then its end listener plays hover_back for 150 ms, giving a
    // press-and-release bounce.
    final Animation bounceAnim = AnimationUtils.loadAnimation(getContext(), R.anim.hover);
    bounceAnim.setDuration(150);
    bounceAnim.cancel();
    bounceAnim.setAnimationListener(new SimpleAnimationListener()
    {

      @Override
      public void onAnimationEnd(Animation animation)
      {
        final Animation bounceBackAnim = AnimationUtils.loadAnimation(getContext(),
            R.anim.hover_back);
        bounceBackAnim.setDuration(150);
        bounceBackAnim.cancel();
        button.clearAnimation();
        button.startAnimation(bounceBackAnim);
      }
    });
    button.clearAnimation();
    button.startAnimation(bounceAnim);
  }

  private void showQuestion()
  {
    final Animation show = AnimationUtils.loadAnimation(getContext(), R.anim.quizz_in);
    show.cancel();
    show.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        // The text changes when the animation starts, so the new question is already shown as it
        // slides in.
        subject.setText(questions.get(currentItem));
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        btnTrue.setEnabled(true);
        btnFalse.setEnabled(true);
      }
    });
    subject.clearAnimation();
    subject.startAnimation(show);
  }

  private void showResults()
  {
    int resultPts = 0;

    // Counts correct answers. score has at least one entry here, because a tap is only handled
    // while currentItem is below the question count.
    for (int i = 0; i < score.length; i++)
    {
      if (score[i] == true)
      {
        resultPts++;
      }
    }
    // For example, 7 right out of 9 gives 0.777, times 100 is 77.7, and the int casts below
    // truncate it to 77, which is both stored and shown.
    float percentage = ((float) resultPts) / ((float) score.length);
    percentage = percentage * 100;
    DataManager.getInstance().setScoreForGame(themeId, gameId, (int) percentage,
        getPreferences());

    ResultAdapter adapter = new ResultAdapter((int) percentage);
    resultListView.setAdapter(adapter);
    final Animation hide = AnimationUtils.loadAnimation(getContext(), R.anim.splash_out);
    // The game container starts fading out 500 ms after the last answer.
    hide.setStartOffset(500);
    hide.cancel();
    hide.setAnimationListener(new SimpleAnimationListener()
    {
      @Override
      public void onAnimationEnd(Animation animation)
      {
        // The game is hidden only once its fade-out ends, and the results become visible as their
        // fade-in begins.
        gameContainer.setVisibility(View.GONE);
        final Animation show = AnimationUtils.loadAnimation(getContext(), R.anim.splash_in);
        show.cancel();
        show.setAnimationListener(new SimpleAnimationListener()
        {
          @Override
          public void onAnimationStart(Animation animation)
          {
            resultContainer.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            // Moves to the next game only when DataManager does not show the finished-theme alert.
            if(!DataManager.getInstance().showFinishedThemeAlert(themeId)) {
              GamesFragment.nextGame();
            }
          }
        });
        resultContainer.clearAnimation();
        resultContainer.startAnimation(show);
      }
    });
    gameContainer.clearAnimation();
    gameContainer.startAnimation(hide);
  }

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
   * Rows 0 to n-1 show each question with its expected answer and whether the player got it right;
   * row n shows the percentage.
   */
  private class ResultAdapter
      extends BaseAdapter
  {

    private int result;

    public ResultAdapter(int result)
    {
      this.result = result;
    }

    // One row per question, plus a last row with the result
    @Override
    public int getCount()
    {
      return score.length + 1;
    }

    @Override
    public Object getItem(int position)
    {
      // Positions past the questions return null, which getView uses to choose the result-row
      // layout; every other position returns the boxed outcome, which is never null.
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
      if (getItem(position) == null)
      {
        // convertView is reused only when its tag holds this row type's holder, since the list
        // mixes two layouts.
        if ((convertView == null) || (!(convertView.getTag() instanceof ResultViewHolder)))
        {
          convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_result, parent, false);
          ResultViewHolder viewHolder = new ResultViewHolder();
          viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
          setCustomFont(viewHolder.textView, R.font.pala);
          convertView.setTag(viewHolder);
        }
        final ResultViewHolder viewHolder = (ResultViewHolder) convertView.getTag();

        // Fills the game_result format string with the integer percentage.
        viewHolder.textView.setText(String.format(getString(R.string.game_result), result));
      }
      else
      {
        if ((convertView == null) || (!(convertView.getTag() instanceof ResponseViewHolder)))
        {
          convertView = getLayoutInflater().inflate(R.layout.itemview_brand_game_2_response, parent, false);
          ResponseViewHolder viewHolder = new ResponseViewHolder();
          viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textViewQuestion);
          viewHolder.imageViewMyResponse = (ImageView) convertView.findViewById(R.id.imageViewMyResponse);
          viewHolder.imageViewResponse = (ImageView) convertView.findViewById(R.id.imageViewResponse);
          setCustomFont(viewHolder.textViewTitle, R.font.pala);

          convertView.setTag(viewHolder);
        }
        final ResponseViewHolder viewHolder = (ResponseViewHolder) convertView.getTag();

        viewHolder.textViewTitle.setText(questions.get(position));
        // The expected-answer icon is tinted white, and its image and background follow the true
        // or false style of the expected answer.
        viewHolder.imageViewResponse.setColorFilter(ContextCompat.getColor(getContext(), R.color.game_white));
        if (responses[position] == true)
        {
          viewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_true_small);
          viewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_true);
        }
        else
        {
          viewHolder.imageViewResponse.setImageResource(R.drawable.ic_button_false_small);
          viewHolder.imageViewResponse.setBackgroundResource(R.drawable.button_game_false);
        }
        if (score[position] == true)
        {
          viewHolder.imageViewMyResponse.setImageResource(R.drawable.game_smiley_good);
        }
        else
        {
          viewHolder.imageViewMyResponse.setImageResource(R.drawable.game_smiley_bad);
        }

        // Alternates row backgrounds by position: rows 0, 2 and 4 are dim white, odd rows are
        // transparent.
        if ((position % 2) == 0)
        {
          convertView.setBackgroundResource(R.color.game_white_dim);
        }
        else
        {
          convertView.setBackgroundResource(android.R.color.transparent);
        }
      }
      return convertView;
    }

  }

  /**
   * Caches the result row's text view so that recycled rows skip the lookups.
   */
  private static final class ResultViewHolder
  {
    public TextView textView;
  }

  /**
   * Caches a question row's text, the player's smiley and the expected-answer icon.
   */
  private static final class ResponseViewHolder
  {
    public TextView textViewTitle;
    public ImageView imageViewMyResponse;
    public ImageView imageViewResponse;
  }
}
